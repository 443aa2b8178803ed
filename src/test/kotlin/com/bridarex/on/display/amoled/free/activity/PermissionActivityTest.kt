/*
 * Drives the permission screen under Robolectric: how it draws each permission's state, what each
 * button asks the system for, and when the start button moves on to the settings screen.
 * Permissions are changed behind the screen's back through HostTest and ShadowSettings, then a
 * result callback or a click makes the screen look again. The start button waits only for the
 * three primary permissions; notification access is shown but not needed.
 */
package com.bridarex.on.display.amoled.free.activity

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import com.bridarex.on.display.amoled.free.HostTest
import com.bridarex.on.display.amoled.free.R
import com.bridarex.on.display.amoled.free.service.receiver.MyDeviceAdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings

class PermissionActivityTest : HostTest() {
    private val primary = listOf(R.id.draw_overlay_btn, R.id.device_admin_btn, R.id.read_phone_state)

    private fun launch() = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()

    /**
     * The drawable resource a view's background was inflated from, which is how granted and
     * missing states are told apart.
     */
    private fun Activity.background(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun showsEachStateAndFadesStartInOnlyWhenThePrimaryThreeAreGranted() {
        val activity = launch()
        assertNotNull("cross dialog on start", activity.supportFragmentManager.findFragmentByTag("cross_dialog"))
        assertEquals(List(4) { R.drawable.enable_notification_background }, (primary + R.id.notification_alert).map { activity.background(it) })
        // Half transparent while any primary permission is missing.
        assertEquals(0.5f, activity.findViewById<View>(R.id.start_always_on_display).alpha)

        grantPrimaryPermissions()
        // The screen only looks again on a callback, so the test fakes a permission result after
        // granting.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(List(3) { R.drawable.permission_grant_background }, primary.map { activity.background(it) })
        // Notification access is not part of the grant, so that row still shows as missing.
        assertEquals(R.drawable.enable_notification_background, activity.background(R.id.notification_alert))
        // The start button fades to full opacity rather than jumping, so the clock must move 600
        // ms first.
        idle(600)
        assertEquals(1f, activity.findViewById<View>(R.id.start_always_on_display).alpha)
    }

    @Test
    fun eachButtonAsksForItsPermissionAndComingBackRefreshes() {
        val activity = launch()
        activity.click(R.id.draw_overlay_btn)
        val overlay = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:" + app.packageName, overlay.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        // receiveResult calls onActivityResult with the overlay intent's request code, and the
        // screen refreshes from it.
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null)
        assertEquals(R.drawable.permission_grant_background, activity.background(R.id.draw_overlay_btn))

        activity.click(R.id.device_admin_btn)
        // Device admin goes through an explanation dialog before the system screen.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Enable device admin", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val admin = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.action)
        assertEquals(ComponentName(app, MyDeviceAdminReceiver::class.java), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        activity.click(R.id.read_phone_state)
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        activity.click(R.id.notification_alert)
        // The action string is the system's notification-listener settings screen.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun startShakesTheMissingOnesOrOpensSettingsAfterTheInterstitial() {
        val activity = launch()
        ShadowSettings.setCanDrawOverlays(true)
        // With the choreographer paused, animations advance only as idle moves the clock, so the
        // 40 steps of 16 ms sample the shake over 640 ms.
        ShadowChoreographer.setPaused(true)
        activity.click(R.id.start_always_on_display)
        val shaken = mutableSetOf<Int>()
        repeat(40) {
            idle(16)
            // A nonzero translationX at any sampled moment means that row was shaken.
            shaken.addAll(primary.filter { activity.findViewById<View>(it).translationX != 0f })
        }
        // Overlay drawing was granted, so only device admin and phone state shake, and nothing is
        // started.
        assertEquals(setOf(R.id.device_admin_btn, R.id.read_phone_state), shaken)
        assertNull(shadowOf(activity).nextStartedActivity)

        grantPrimaryPermissions()
        assertTrue(activity.mInterstitialAds.isLoaded)
        activity.click(R.id.start_always_on_display)
        // Clicking start shows the loaded interstitial, then opens settings and finishes.
        assertFalse("the interstitial was shown", activity.mInterstitialAds.isLoaded)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedAtLaunchGoesStraightToSettings() {
        // When the permissions are granted before launch, the screen moves on at once without a
        // click.
        grantPrimaryPermissions()
        val activity = launch()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
