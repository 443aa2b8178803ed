/*
 * Shows and edits the always-on display settings held in the shared ContextSessionData singleton,
 * and starts or stops MainService to match its isEnable flag. Row clicks and switch toggles change
 * fields on that singleton, most of them save through overwritePrefData, and then updateUI redraws
 * every control from the stored values. Each click also advances a counter that shows an
 * interstitial ad on every third click. On each resume the screen checks the primary permissions
 * and, if they are missing, sends the user to PermissionActivity.
 */
package com.bridarex.on.display.amoled.free.activity

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.bridarex.on.display.amoled.free.ContextSessionData
import com.bridarex.on.display.amoled.free.R
import com.bridarex.on.display.amoled.free.service.MainService
import com.bridarex.on.display.amoled.free.utils.DeviceAdminUtils
import com.bridarex.on.display.amoled.free.utils.Ultility
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.OnColorSelectedListener
import com.flask.colorpicker.builder.ColorPickerClickListener
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.kyleduo.switchbutton.SwitchButton

import cu.chuoi.huhusdk.HuhuSDK

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class MainActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Counts every onClick call, whichever view was tapped; it is never reset, so the interstitial
     * fires at counts 3, 6, 9 and so on.
     */
    var interstitialCount = 0
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context with Calligraphy lets the custom fonts apply to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Wires every row, switch and seekbar to this activity's listeners, syncs the service with the
     * stored enable flag, then shows the optional ads notice, the ads and the cross-promotion
     * dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val previewBtn = findViewById<LinearLayout>(R.id.ll_preview)
        previewBtn.setOnClickListener(this)
        val enableBtn = findViewById<LinearLayout>(R.id.ll_enable)
        enableBtn.setOnClickListener(this)
        val timeoutBtn = findViewById<LinearLayout>(R.id.ll_timeout)
        timeoutBtn.setOnClickListener(this)
        val clockFormatBtn = findViewById<LinearLayout>(R.id.ll_clock_format)
        clockFormatBtn.setOnClickListener(this)
        val lChangeClockColor = findViewById<LinearLayout>(R.id.ll_clock_color)
        lChangeClockColor.setOnClickListener(this)
        val proximitySensorBtn = findViewById<LinearLayout>(R.id.ll_proximity_sensor)
        proximitySensorBtn.setOnClickListener(this)
        val llNotification = findViewById<LinearLayout>(R.id.ll_notification)
        llNotification.setOnClickListener(this)
        val rateApp = findViewById<LinearLayout>(R.id.ll_rate)
        rateApp.setOnClickListener(this)
        val moreApp = findViewById<LinearLayout>(R.id.ll_more_app)
        moreApp.setOnClickListener(this)
        findViewById<SwitchButton>(R.id.sb_enable).setOnCheckedChangeListener(this)
        findViewById<SwitchButton>(R.id.sb_proximity_sensor).setOnCheckedChangeListener(this)
        findViewById<SwitchButton>(R.id.sb_notification).setOnCheckedChangeListener(this)
        findViewById<TextView>(R.id.tv_animation1).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_animation2).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_divider_color).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_date_color).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_text_color).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_weather).setOnClickListener(this)
        findViewById<SwitchButton>(R.id.sb_weather).setOnCheckedChangeListener(this)
        findViewById<LinearLayout>(R.id.ll_notification_content).setOnClickListener(this)
        findViewById<SwitchButton>(R.id.sb_notification_content).setOnCheckedChangeListener(this)
        // Puts the seekbar thumb at the stored brightness percent before the listener is attached;
        // apply() commits the start value.
        findViewById<CrystalSeekbar>(R.id.brightness_seekbar).setMinStartValue(ContextSessionData.instance.brightnessPercent).apply()
        findViewById<CrystalSeekbar>(R.id.brightness_seekbar).setOnSeekbarChangeListener(object : OnSeekbarChangeListener {
            // Each change is stored and saved at once, and updateUI refreshes the percent label
            // next to the bar.
            override fun valueChanged(number: Number) {
                ContextSessionData.instance.brightnessPercent = number.toFloat()
                ContextSessionData.instance.overwritePrefData()
                updateUI()
            }
        })
        updateUI()
        // Brings MainService into line with the saved flag each time the activity is created,
        // starting it if enabled and stopping it otherwise.
        if (ContextSessionData.instance.isEnable) {
            Ultility.startService(this)
        } else {
            stopService(Intent(baseContext, MainService::class.java))
        }
        // Only the neutral button clears showAdsSorryPopup and saves it; dismissing the dialog any
        // other way leaves the flag set, so the notice returns on the next create.
        if (ContextSessionData.instance.showAdsSorryPopup) {
            MaterialDialog.Builder(this)
                    .theme(Theme.DARK)
                    .title("Sorry for the Ads")
                    .content("I must add the ads for keeping my work. Thanks for your understanding and sorry for any inconvenience from the ads")
                    .positiveColor(Color.parseColor("#ffffff"))
                    .neutralColor(Color.parseColor("#ef3b3b"))
                    .negativeColor(Color.parseColor("#ffffff"))
                    .neutralText("OK(Don't show again)")
                    .onNeutral(MaterialDialog.SingleButtonCallback { dialog, which ->
                        ContextSessionData.instance.showAdsSorryPopup = false
                        ContextSessionData.instance.overwritePrefData()
                    })
                    .show()
        }
        // Four native ad views from the layout are passed in for ad content.
        loadAndShowNativeAds(findViewById(R.id.nativeAdView1), findViewById(R.id.nativeAdView2), findViewById(R.id.nativeAdView3), findViewById(R.id.nativeAdView4))
        // Loads an interstitial up front so onClick has one ready to show on the third click.
        loadInterstitialAds(false)

        //cross promotion
        HuhuSDK.init(this)
        HuhuSDK.showCrossDialog(this)
    }


    //Update public UI
    fun updateUI() {
        findViewById<SwitchButton>(R.id.sb_enable).isChecked = ContextSessionData.instance.isEnable
        // timeOutIndex indexes TIMEOUT_SECS_ARR_TEXT directly, so it must stay within that array's
        // bounds.
        findViewById<TextView>(R.id.tv_alarm_delay).text = ContextSessionData.TIMEOUT_SECS_ARR_TEXT[ContextSessionData.instance.timeOutIndex]
        findViewById<TextView>(R.id.tv_clock_format).text = ContextSessionData.instance.clockFormat.text
        findViewById<View>(R.id.view_clock_color).setBackgroundColor(ContextSessionData.instance.clockColorCode)
        findViewById<View>(R.id.view_divider_color).setBackgroundColor(ContextSessionData.instance.dividerColorCode)
        findViewById<View>(R.id.view_date_color).setBackgroundColor(ContextSessionData.instance.dateColorCode)
        findViewById<View>(R.id.view_text_color).setBackgroundColor(ContextSessionData.instance.textColorCode)
        val selectedAnim = ContextSessionData.instance.animationType
        // The two animation labels act as a segmented toggle: the chosen side gets the selected
        // background and black text, the other the unselected background and white text.
        when (selectedAnim) {
            ContextSessionData.ANIMATION_TYPE.TYPE_NO_ANIMATION -> {
                findViewById<TextView>(R.id.tv_animation1).setBackgroundResource(R.drawable.passcode_left_shape_selected)
                findViewById<TextView>(R.id.tv_animation2).setBackgroundResource(R.drawable.passcode_right_shape_unselected)
                findViewById<TextView>(R.id.tv_animation1).setTextColor(Color.parseColor("#000000"))
                findViewById<TextView>(R.id.tv_animation2).setTextColor(Color.parseColor("#ffffff"))
            }
            ContextSessionData.ANIMATION_TYPE.TYPE_FADE_OUT -> {
                findViewById<TextView>(R.id.tv_animation1).setBackgroundResource(R.drawable.passcode_left_shape_unselected)
                findViewById<TextView>(R.id.tv_animation2).setBackgroundResource(R.drawable.passcode_right_shape_selected)
                findViewById<TextView>(R.id.tv_animation1).setTextColor(Color.parseColor("#ffffff"))
                findViewById<TextView>(R.id.tv_animation2).setTextColor(Color.parseColor("#000000"))
            }
        }
        findViewById<SwitchButton>(R.id.sb_proximity_sensor).isChecked = ContextSessionData.instance.proximityEnable
        findViewById<SwitchButton>(R.id.sb_notification).isChecked = ContextSessionData.instance.notificationEnable
        // toInt() drops the fraction, so a stored 47.8 is shown as "47%".
        findViewById<TextView>(R.id.tv_brightness).text = ContextSessionData.instance.brightnessPercent.toInt().toString() + "%"
        findViewById<SwitchButton>(R.id.sb_notification_content).isChecked = ContextSessionData.instance.showNotificationContent
    }

    /**
     * Handles a click on any row by changing the matching setting, mostly saving it and redrawing,
     * and then counts the click toward the interstitial ad.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.ll_preview) {
            // Preview first turns the feature on if it is off and starts the service, so it is
            // running when DeviceAdminUtils locks the screen.
            if (!ContextSessionData.instance.isEnable) {
                ContextSessionData.instance.isEnable = true
                updateUI()
                if (ContextSessionData.instance.isEnable) {
                    Ultility.startService(this)
                } else {
                    stopService(Intent(baseContext, MainService::class.java))
                }
            }
            DeviceAdminUtils.lockScreen(this)
        } else if (v?.id == R.id.ll_enable) {
            // This row only flips the flag and redraws; unlike most other rows, nothing here calls
            // overwritePrefData.
            ContextSessionData.instance.isEnable = !ContextSessionData.instance.isEnable
            updateUI()
        } else if (v?.id == R.id.ll_timeout) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Timeout")
            // The item listener is empty; the chosen item is read from the list view only when the
            // positive button is pressed, so browsing the list changes nothing.
            builder.setSingleChoiceItems(ContextSessionData.TIMEOUT_SECS_ARR_TEXT, ContextSessionData.instance.timeOutIndex) { dialog, which -> }
            builder.setPositiveButton("Set Timeout") { dialog, which ->
                val lw = (dialog as AlertDialog).listView
                val checkedItemPosition = lw.checkedItemPosition
                ContextSessionData.instance.timeOutIndex = checkedItemPosition
                ContextSessionData.instance.overwritePrefData()
                updateUI()
                // Index 0 of the timeout list gets a battery drain warning after it is saved.
                if (checkedItemPosition == 0) {
                    Snackbar.make(findViewById<LinearLayout>(R.id.ll_content_container), "This will drain your battery", Snackbar.LENGTH_LONG).show()
                }
            }
            builder.create().show()
        } else if (v?.id == R.id.ll_clock_format) {
            // The two arrays are kept in the same order, so a list position picks the matching
            // enum from clockFormat.
            val clockFormat = arrayOf<ContextSessionData.CLOCK_FORMAT>(ContextSessionData.CLOCK_FORMAT.TYPE_AM_PM, ContextSessionData.CLOCK_FORMAT.TYPE_24H)
            val clockFormatStr = arrayOf<String?>(ContextSessionData.CLOCK_FORMAT.TYPE_AM_PM.text, ContextSessionData.CLOCK_FORMAT.TYPE_24H.text)
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Clock Format")
            // indexOf finds the current format's position to preselect it; it returns -1 if the
            // stored format is not in the array.
            builder.setSingleChoiceItems(clockFormatStr, clockFormat.indexOf(ContextSessionData.instance.clockFormat)) { dialog, which -> }
            builder.setPositiveButton("Set Clock") { dialog, which ->
                val lw = (dialog as AlertDialog).listView
                val checkedItemPosition = lw.checkedItemPosition
                ContextSessionData.instance.clockFormat = clockFormat[checkedItemPosition]
                ContextSessionData.instance.overwritePrefData()
                updateUI()
            }
            builder.create().show()
        } else if (v?.id == R.id.ll_clock_color) {
            // Each color row opens the same picker seeded with that field's current color; the
            // selection listener does nothing, so the color is stored and saved only when "Pick"
            // is pressed, and Cancel keeps the old value.
            ColorPickerDialogBuilder
                    .with(this, R.style.ColorAlertDialogStyle)
                    .setTitle("Choose color")
                    .initialColor(ContextSessionData.instance.clockColorCode)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(OnColorSelectedListener { selectedColor -> })
                    .setPositiveButton("Pick", ColorPickerClickListener { dialog, selectedColor, allColors ->
                        ContextSessionData.instance.clockColorCode = selectedColor
                        ContextSessionData.instance.overwritePrefData()
                        updateUI()
                    })
                    .setNegativeButton("Cancel") { dialog, which -> }
                    .build()
                    .show()
        } else if (v?.id == R.id.ll_divider_color) {
            ColorPickerDialogBuilder
                    .with(this, R.style.ColorAlertDialogStyle)
                    .setTitle("Choose color")
                    .initialColor(ContextSessionData.instance.dividerColorCode)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(OnColorSelectedListener { selectedColor -> })
                    .setPositiveButton("Pick", ColorPickerClickListener { dialog, selectedColor, allColors ->
                        ContextSessionData.instance.dividerColorCode = selectedColor
                        ContextSessionData.instance.overwritePrefData()
                        updateUI()
                    })
                    .setNegativeButton("Cancel") { dialog, which -> }
                    .build()
                    .show()
        } else if (v?.id == R.id.ll_date_color) {
            ColorPickerDialogBuilder
                    .with(this, R.style.ColorAlertDialogStyle)
                    .setTitle("Choose color")
                    .initialColor(ContextSessionData.instance.dateColorCode)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(OnColorSelectedListener { selectedColor -> })
                    .setPositiveButton("Pick", ColorPickerClickListener { dialog, selectedColor, allColors ->
                        ContextSessionData.instance.dateColorCode = selectedColor
                        ContextSessionData.instance.overwritePrefData()
                        updateUI()
                    })
                    .setNegativeButton("Cancel") { dialog, which -> }
                    .build()
                    .show()
        } else if (v?.id == R.id.ll_text_color) {
            ColorPickerDialogBuilder
                    .with(this, R.style.ColorAlertDialogStyle)
                    .setTitle("Choose color")
                    .initialColor(ContextSessionData.instance.textColorCode)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(OnColorSelectedListener { selectedColor -> })
                    .setPositiveButton("Pick", ColorPickerClickListener { dialog, selectedColor, allColors ->
                        ContextSessionData.instance.textColorCode = selectedColor
                        ContextSessionData.instance.overwritePrefData()
                        updateUI()
                    })
                    .setNegativeButton("Cancel") { dialog, which -> }
                    .build()
                    .show()
        } else if (v?.id == R.id.ll_proximity_sensor) {
            // Turning the proximity sensor on shows a battery drain warning; turning it off shows
            // nothing. This row does not call overwritePrefData.
            ContextSessionData.instance.proximityEnable = !ContextSessionData.instance.proximityEnable
            updateUI()
            if (ContextSessionData.instance.proximityEnable) {
                Snackbar.make(findViewById<LinearLayout>(R.id.ll_content_container), "This will drain your battery", Snackbar.LENGTH_LONG).show()
            }
        } else if (v?.id == R.id.ll_notification) {
            // Flips notificationEnable and redraws without calling overwritePrefData.
            ContextSessionData.instance.notificationEnable = !ContextSessionData.instance.notificationEnable
            updateUI()
        } else if (v?.id == R.id.ll_rate) {
            rateApp()
        } else if (v?.id == R.id.ll_more_app) {
            HuhuSDK.showCrossDialog(this)
        } else if (v?.id == R.id.tv_animation1) {
            // Both animation labels store their type, save, and redraw so the segmented toggle
            // reflects the new choice.
            ContextSessionData.instance.animationType = ContextSessionData.ANIMATION_TYPE.TYPE_NO_ANIMATION
            ContextSessionData.instance.overwritePrefData()
            updateUI()
        } else if (v?.id == R.id.tv_animation2) {
            ContextSessionData.instance.animationType = ContextSessionData.ANIMATION_TYPE.TYPE_FADE_OUT
            ContextSessionData.instance.overwritePrefData()
            updateUI()
        } else if (v?.id == R.id.ll_weather) {
            // Weather rows only show a message; no setting is changed.
            Snackbar.make(findViewById<LinearLayout>(R.id.ll_content_container), "Weather is in development and will available on next update :)", Snackbar.LENGTH_LONG).show()
        } else if (v?.id == R.id.ll_notification_content) {
            ContextSessionData.instance.showNotificationContent = !ContextSessionData.instance.showNotificationContent
            ContextSessionData.instance.overwritePrefData()
            updateUI()
        }
        // Runs after every branch, including taps that match no row. For example, the third click
        // makes the count 3, 3 % 3 is 0, so an interstitial is shown and a new one is loaded for
        // the next turn.
        interstitialCount++
        if (interstitialCount % 3 == 0) {
            showInterstitialAds()
            loadInterstitialAds(false)
        }
    }

    /**
     * Maps each switch to its setting and saves once at the end, so every branch, including the
     * weather one that changes nothing, ends with a write.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView?.id == R.id.sb_enable) {
            // The enable switch is the one toggle that also starts or stops MainService, with a
            // running message when it is turned on.
            ContextSessionData.instance.isEnable = isChecked
            if (ContextSessionData.instance.isEnable) {
                Ultility.startService(this)
                Snackbar.make(findViewById<LinearLayout>(R.id.ll_content_container), resources.getString(R.string.app_name) + " is running ...", Snackbar.LENGTH_LONG).show()
            } else {
                stopService(Intent(baseContext, MainService::class.java))
            }
        } else if (buttonView?.id == R.id.sb_proximity_sensor) {
            ContextSessionData.instance.proximityEnable = isChecked
        } else if (buttonView?.id == R.id.sb_notification) {
            ContextSessionData.instance.notificationEnable = isChecked
        } else if (buttonView?.id == R.id.sb_weather) {
            Snackbar.make(findViewById<LinearLayout>(R.id.ll_content_container), "Weather is in development and will available on next update :)", Snackbar.LENGTH_LONG).show()
        } else if (buttonView?.id == R.id.sb_notification_content) {
            ContextSessionData.instance.showNotificationContent = isChecked
        }
        ContextSessionData.instance.overwritePrefData()
    }

    /**
     * Redraws from stored settings on every return to the screen, then checks the primary
     * permissions before the user can go on.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
        if (!PermissionActivity.isPrimaryPermissionGrant(this)) {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Not enough permission")
            dialog.setMessage("It seem like some primary permissions to has rejected, please allow all primary permission to continue using :)")
            // The dialog cannot be cancelled, so its only exit opens PermissionActivity and
            // finishes this activity.
            dialog.setCancelable(false)
            dialog.setPositiveButton("Allow permission") { _, _ ->
                val intent = Intent(this@MainActivity, PermissionActivity::class.java)
                startActivity(intent)
                finish()
            }
            dialog.create().show()
        }
    }

    /**
     * Stays true once the rate dialog has been shown, so it appears at most once per activity
     * instance; a later back press goes to the default back handling.
     */
    var showRate = false
    override fun onBackPressed() {
        // The rate prompt appears only while showRatePopup is set and not yet shown here; that
        // back press is used up by the dialog and does not leave the screen.
        if (ContextSessionData.instance.showRatePopup && !showRate) {
            showRate = true
            MaterialDialog.Builder(this)
                    .theme(Theme.DARK)
                    .title("Rate my app")
                    .content("Please rate 5* to support developer")
                    .checkBoxPrompt("Do not show again", false, CompoundButton.OnCheckedChangeListener { compoundButton, b ->
                        ContextSessionData.instance.showRatePopup = !b
                        ContextSessionData.instance.overwritePrefData()
                    })
                    .positiveColor(Color.parseColor("#ffffff"))
                    .negativeColor(Color.parseColor("#ffffff"))
                    .positiveText("OK")
                    .negativeText("Cancel")
                    .onPositive(MaterialDialog.SingleButtonCallback { dialog, which -> rateApp() })
                    .show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Opens this app's store page by package name, first through the market: scheme and then, if
     * nothing handles that, through the web store URL.
     */
    fun rateApp() {
        val uri = Uri.parse("market://details?id=" + baseContext.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // These flags keep the store page out of this app's back stack and open it as a separate
        // document task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + baseContext.packageName)))
        }
    }
}
