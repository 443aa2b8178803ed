/*
 * Drives the settings screen, MainActivity, row by row under Robolectric and checks both what it
 * shows and what it saves. Every test starts with the three primary permissions granted, without
 * which resuming sends the user back to the permission screen, and with the cross-apps server up.
 * Saved state is checked through saved(), a new ContextSessionData built from preferences, so an
 * assertion fails if a change stayed only in memory. Snackbars and dialogs are read from the view
 * tree and from Robolectric's record of shown dialogs.
 */
package com.bridarex.on.display.amoled.free.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bridarex.on.display.amoled.free.ContextSessionData
import com.bridarex.on.display.amoled.free.ContextSessionData.ANIMATION_TYPE
import com.bridarex.on.display.amoled.free.ContextSessionData.CLOCK_FORMAT
import com.bridarex.on.display.amoled.free.HostTest
import com.bridarex.on.display.amoled.free.R
import com.bridarex.on.display.amoled.free.service.MainService
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.flask.colorpicker.ColorPickerView
import com.google.android.gms.ads.NativeExpressAdView
import com.kyleduo.switchbutton.SwitchButton
import crossapps.CrossAppsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

class MainActivityTest : HostTest() {
    /**
     * Snackbar text shown when a choice raises battery use: the Never timeout, or turning the
     * proximity sensor on.
     */
    private val warning = "This will drain your battery"
    private val weather = "Weather is in development and will available on next update :)"

    @Before
    fun setUp() {
        grantPrimaryPermissions()
        startCrossAppsServer()
    }

    /**
     * setup takes the activity through create, start and resume and makes it visible.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun saved() = ContextSessionData(app)

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Idles first so that a snackbar posted by the last click is in the tree, then keeps only the
     * snackbar text views.
     */
    private fun MainActivity.snackbars() = idle().let { window.decorView.find(TextView::class.java) }
            .filter { it.id == android.support.design.R.id.snackbar_text }.map { it.text.toString() }

    /**
     * last throws when no shown dialog has that title, which fails the test.
     */
    private fun materialDialog(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().last { it.titleView.text == title }

    private fun chooseInLatestDialog(position: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(position)
        // Picks the item, confirms with the positive button, then idles so that the work the
        // dialog posted has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun enableRowAndSwitchStopOrStartTheServiceAndSave() {
        val activity = launch()
        // Drops the start made at launch, so the next started service can only come from the
        // switch.
        shadowOf(app).clearStartedServices()
        activity.click(R.id.ll_enable)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(saved().isEnable)
        activity.findViewById<SwitchButton>(R.id.sb_enable).isChecked = true
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(saved().isEnable)
        assertTrue(activity.snackbars().contains("Always on Display is running ..."))
    }

    @Test
    fun previewTurnsTheFeatureOnAndLocksTheScreen() {
        // Stored as off before launch, so the launch itself stops the service and preview has to
        // turn it back on.
        session.isEnable = false
        session.overwritePrefData()
        val activity = launch()
        assertEquals(MainService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        activity.click(R.id.ll_preview)
        assertTrue(saved().isEnable)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Locking works because setUp made the app's receiver an active device admin.
        assertTrue(screenLocked())
    }

    @Test
    fun timeoutDialogSavesTheChoiceAndNeverWarnsAboutTheBattery() {
        val activity = launch()
        activity.click(R.id.ll_timeout)
        // The dialog lists exactly the timeout labels, in table order.
        assertEquals(ContextSessionData.TIMEOUT_SECS_ARR_TEXT.toList(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        // Index 3, 5 Minutes, raises no warning; index 0, Never, does.
        chooseInLatestDialog(3)
        assertEquals(3, saved().timeOutIndex)
        assertEquals("5 Minutes", activity.text(R.id.tv_alarm_delay))
        assertFalse(activity.snackbars().contains(warning))
        activity.click(R.id.ll_timeout)
        chooseInLatestDialog(0)
        assertEquals(0, saved().timeOutIndex)
        assertEquals("Never", activity.text(R.id.tv_alarm_delay))
        assertTrue(activity.snackbars().contains(warning))
    }

    @Test
    fun clockFormatDialogSavesTheChoice() {
        val activity = launch()
        activity.click(R.id.ll_clock_format)
        // The fresh default, 24H, is item 1, so item 0 is Am/Pm.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().listView.checkedItemPosition)
        chooseInLatestDialog(0)
        assertEquals(CLOCK_FORMAT.TYPE_AM_PM, saved().clockFormat)
        assertEquals("Am/Pm", activity.text(R.id.tv_clock_format))
    }

    @Test
    fun colourPickersSaveTheColourAndShowItInTheSwatch() {
        val activity = launch()
        val pickers = listOf(Triple(R.id.ll_clock_color, R.id.view_clock_color, { s: ContextSessionData -> s.clockColorCode }),
                Triple(R.id.ll_divider_color, R.id.view_divider_color, { s: ContextSessionData -> s.dividerColorCode }),
                Triple(R.id.ll_date_color, R.id.view_date_color, { s: ContextSessionData -> s.dateColorCode }),
                Triple(R.id.ll_text_color, R.id.view_text_color, { s: ContextSessionData -> s.textColorCode }))
        // Each row picks a different swatch, index + 1, so a colour carried over from an earlier
        // row fails the check.
        pickers.forEachIndexed { index, (row, swatch, stored) ->
            activity.click(row)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val picker = dialog.window!!.decorView.find(ColorPickerView::class.java).single()
            assertEquals(12, picker.allColors.size)
            // Swatches are the clickable views inside the picker, in layout order; the test relies
            // on their order matching allColors.
            val swatches = picker.find(View::class.java).filter { it.hasOnClickListeners() }
            swatches[index + 1].performClick()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(picker.allColors[index + 1], stored(saved()))
            assertEquals(picker.allColors[index + 1], (activity.findViewById<View>(swatch).background as ColorDrawable).color)
        }
    }

    @Test
    fun animationTabsSaveTheChoiceAndShowIt() {
        val activity = launch()
        activity.click(R.id.tv_animation1)
        assertEquals(ANIMATION_TYPE.TYPE_NO_ANIMATION, saved().animationType)
        // createdFromResId names the drawable the background came from, which shows the tab that
        // is drawn as selected.
        assertEquals(R.drawable.passcode_left_shape_selected, shadowOf(activity.findViewById<View>(R.id.tv_animation1).background).createdFromResId)
        assertEquals(0xff000000.toInt(), activity.findViewById<TextView>(R.id.tv_animation1).currentTextColor)
        activity.click(R.id.tv_animation2)
        assertEquals(ANIMATION_TYPE.TYPE_FADE_OUT, saved().animationType)
        assertEquals(R.drawable.passcode_right_shape_selected, shadowOf(activity.findViewById<View>(R.id.tv_animation2).background).createdFromResId)
        // Choosing the second tab turns the first tab's text from black to white.
        assertEquals(0xffffffff.toInt(), activity.findViewById<TextView>(R.id.tv_animation1).currentTextColor)
    }

    @Test
    fun proximityAndNotificationTogglesSaveAndProximityOnWarns() {
        val activity = launch()
        // Both toggles start on, so the first click turns each one off; only turning proximity on
        // gives the warning.
        activity.click(R.id.ll_proximity_sensor)
        assertFalse(saved().proximityEnable)
        assertFalse(activity.snackbars().contains(warning))
        activity.click(R.id.ll_proximity_sensor)
        assertTrue(saved().proximityEnable)
        assertTrue(activity.snackbars().contains(warning))
        activity.click(R.id.ll_notification)
        assertFalse(saved().notificationEnable)
        activity.click(R.id.ll_notification_content)
        assertFalse(saved().showNotificationContent)
        activity.findViewById<SwitchButton>(R.id.sb_notification_content).isChecked = true
        assertTrue(saved().showNotificationContent)
    }

    @Test
    fun brightnessBarStartsAtTheSavedValueAndSavesEachChange() {
        session.brightnessPercent = 30f
        val activity = launch()
        val seekbar = activity.findViewById<CrystalSeekbar>(R.id.brightness_seekbar)
        assertEquals(30, seekbar.progress)
        assertEquals("30%", activity.text(R.id.tv_brightness))
        // Setting progress fires the bar's change callback, which saves and relabels at once, with
        // no idle.
        seekbar.progress = 57
        assertEquals(57f, saved().brightnessPercent)
        assertEquals("57%", activity.text(R.id.tv_brightness))
    }

    @Test
    fun weatherRowAndSwitchTellItIsInDevelopment() {
        val activity = launch()
        activity.click(R.id.ll_weather)
        assertTrue(activity.snackbars().contains(weather))
        // The snackbar is gone after four seconds on the looper clock.
        idle(4000)
        assertTrue(activity.snackbars().isEmpty())
        activity.findViewById<SwitchButton>(R.id.sb_weather).isChecked = true
        assertTrue(activity.snackbars().contains(weather))
    }

    @Test
    fun rateRowAndBackPromptOpenTheStoreWithAWebFallback() {
        val web = "http://play.google.com/store/apps/details?id=" + app.packageName
        val activity = launch()
        activity.click(R.id.ll_rate)
        // The first attempt opens the store app by its market URI.
        assertEquals("market://details?id=" + app.packageName, shadowOf(activity).nextStartedActivity.dataString)
        // From here on, a start with no matching activity fails, and only the web URL resolves, to
        // the registered browser, so the row has to fall back to it.
        shadowOf(app).checkActivities(true)
        val browser = ResolveInfo()
        browser.activityInfo = ActivityInfo()
        browser.activityInfo.packageName = "browser"
        browser.activityInfo.name = "Browser"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        activity.click(R.id.ll_rate)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)

        activity.onBackPressed()
        val rate = materialDialog("Rate my app")
        // Ticking the box alone stores that the prompt should not come back, before any button is
        // pressed.
        rate.isPromptCheckBoxChecked = true
        assertFalse(saved().showRatePopup)
        rate.getActionButton(DialogAction.POSITIVE).performClick()
        // endsWith accepts either the market form or the web form.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.endsWith("details?id=" + app.packageName))
        // The prompt stays off once turned off, so a second back finishes the screen.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun moreAppsShowsTheServersAppsAndATapLogsTheClickAndOpensTheStore() {
        val activity = launch()
        activity.click(R.id.ll_more_app)
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("cross_dialog")!!
        val grid = dialog.view!!.findViewById<GridView>(R.id.grid_view)
        // The grid fills from the cross-apps server on another thread, so the test waits for its
        // three apps.
        awaitNetwork { grid.adapter.count >= 3 }
        val names = (0 until grid.adapter.count).map { (grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.tv_name)).text.toString() }
        assertEquals(listOf("Night Clock", "Battery Saver", "Flashlight"), names)
        val clicks = CrossAppsServer.clickEvents.size
        // Position 1, the second app, must open its store page and send one click event.
        grid.performItemClick(null, 1, 0)
        assertEquals("market://details?id=com.example.batterysaver", shadowOf(activity).nextStartedActivity.dataString)
        awaitNetwork { CrossAppsServer.clickEvents.size > clicks }
        val event = org.json.JSONObject(CrossAppsServer.clickEvents.last())
        assertEquals("com.example.batterysaver", event.getString("pkg_name"))
        // click_position is sent as a string.
        assertEquals("1", event.getString("click_position"))
        assertEquals(app.packageName, event.getString("referrer_pkg"))
    }

    @Test
    fun adsApologyUntilDismissedForGoodInterstitialEveryThirdClickAndNativeSlots() {
        val activity = launch()
        // Neutral dismisses the apology for good and saves that at once.
        materialDialog("Sorry for the Ads").getActionButton(DialogAction.NEUTRAL).performClick()
        assertFalse(saved().showAdsSorryPopup)
        assertEquals(List(4) { View.VISIBLE }, activity.window.decorView.find(NativeExpressAdView::class.java).map { it.visibility })

        // Loaded at launch; the first two clicks leave it loaded, and the third shows it, which
        // uses it up.
        assertTrue(activity.mInterstitialAds.isLoaded)
        activity.click(R.id.ll_weather)
        activity.click(R.id.ll_weather)
        assertTrue(activity.mInterstitialAds.isLoaded)
        activity.click(R.id.ll_weather)
        assertFalse("shown on the third click", activity.mInterstitialAds.isLoaded)
        // After showing, a new interstitial loads on the main looper.
        idle()
        assertTrue("the next one is loaded", activity.mInterstitialAds.isLoaded)

        // Clears the dialog record so that only dialogs of the second launch are seen; none
        // appears because the apology was turned off.
        ShadowDialog.reset()
        launch()
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().isEmpty())
    }

    @Test
    fun resumingWithAPrimaryPermissionMissingLeadsBackToThePermissionScreen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Revoked after launch, so the check that runs on resume finds it missing.
        ShadowSettings.setCanDrawOverlays(false)
        controller.pause().resume()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Not enough permission", shadowOf(dialog).title)
        // Not cancelable, so the only way on is the button to the permission screen.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(PermissionActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        assertTrue(controller.get().isFinishing)
    }
}
