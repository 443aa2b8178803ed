/*
 * Guides the user through granting the permissions the always-on display needs, then hands over to
 * MainActivity. onCreate goes straight to MainActivity when the three primary checks (draw over
 * other apps, device admin, read phone state) already pass. Otherwise it shows the list, the cross
 * dialog and preloads an interstitial. Each button opens its matching request, and every return
 * from a request or settings screen reruns updateUI. updateUI recolours the buttons and fades in
 * the start button once the primary checks pass. Notification access is shown on screen but never
 * unlocks the start button.
 */
package com.bridarex.on.display.amoled.free.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.animation.LinearInterpolator
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import com.bridarex.on.display.amoled.free.R
import com.bridarex.on.display.amoled.free.service.NotificationService
import com.bridarex.on.display.amoled.free.utils.DeviceAdminUtils
import com.bridarex.on.display.amoled.free.utils.PermissionUtils
import com.bridarex.on.display.amoled.free.utils.Ultility
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import cu.chuoi.huhusdk.HuhuSDK
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class PermissionActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Rechecked on every call rather than cached, so it serves both at launch and after a
         * permission screen returns.
         */
        fun isPrimaryPermissionGrant(context: Context): Boolean {
            return PermissionUtils.hasDrawOverLaysPermission(context) && DeviceAdminUtils.isDeviceAdminEnable(context) && PermissionUtils.hasReadPhoneStatePermisison(context)
        }
    }

    /**
     * Request code for the notification listener settings screen. onActivityResult never compares
     * it and refreshes the UI for any result.
     */
    val NOTIFICATION_REQUEST = 10211

    /**
     * Wrapping the base context lets Calligraphy apply its font settings to the views this
     * activity inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        // The HTML gives white text with "grant" in bold green, and the span below enlarges just
        // that word to 1.3 times its size.
        val titleText = SpannableString(Ultility.fromHtml("<font color='#ffffff'>Please </font><b><font color='#4cd964'>grant</font></b> <font color='#ffffff'> the following permissions for the app to function as intended</font>"))
        // The span runs from the first case-sensitive match of "grant" to that index plus 5, its
        // length. The text must contain the word in this exact case, since a -1 index would make
        // setSpan throw.
        titleText.setSpan(RelativeSizeSpan(1.3f), titleText.indexOf("grant", 0, false), titleText.indexOf("grant", 0, false) + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tv_title).text = titleText
        // Every option, including the start button, is handled by onClick, which switches on the
        // view id.
        findViewById<TextView>(R.id.draw_overlay_btn).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.device_admin_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.read_phone_state).setOnClickListener(this)
        findViewById<TextView>(R.id.notification_alert).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.start_always_on_display).setOnClickListener(this)
        // Check if all permission are grant, launch main activity and finish this one
        if (isPrimaryPermissionGrant(this)) {
            var intent = Intent(this@PermissionActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            // Reached only while permissions are missing, so the cross dialog and interstitial
            // preload are skipped on the direct hand-off.
            updateUI()
            HuhuSDK.showCrossDialog(this)
            loadInterstitialAds(false)
        }
    }

    /**
     * Each button shows enable_notification_background while its permission is missing and
     * permission_grant_background once granted. Rerunning this after any grant keeps the colours
     * in step.
     */
    fun updateUI() {

        findViewById<TextView>(R.id.draw_overlay_btn).setBackgroundResource(if (!PermissionUtils.hasDrawOverLaysPermission(this)) R.drawable.enable_notification_background else R.drawable.permission_grant_background)
        findViewById<LinearLayout>(R.id.device_admin_btn).setBackgroundResource(if (!DeviceAdminUtils.isDeviceAdminEnable(this)) R.drawable.enable_notification_background else R.drawable.permission_grant_background)
        findViewById<TextView>(R.id.read_phone_state).setBackgroundResource(if (!PermissionUtils.hasReadPhoneStatePermisison(this)) R.drawable.enable_notification_background else R.drawable.permission_grant_background)
        findViewById<TextView>(R.id.notification_alert).setBackgroundResource(if (!(NotificationService.isNotificationServiceRunning)) R.drawable.enable_notification_background else R.drawable.permission_grant_background)
        // Once unlocked, the start button animates alpha from 0.5 to 1 over 500 ms on every call,
        // and the stop listener pins it at 1. Otherwise it stays at half opacity but remains
        // clickable.
        if (isPrimaryPermissionGrant(this)) {
            ViewAnimator
                    .animate(findViewById<LinearLayout>(R.id.start_always_on_display))
                    .alpha(0.5f, 1f)
                    .duration(500)
                    .onStop(object : AnimationListener.Stop {
                        override fun onStop() {
                            findViewById<LinearLayout>(R.id.start_always_on_display).setAlpha(1f)
                        }
                    })
                    .start();
        } else {
            findViewById<LinearLayout>(R.id.start_always_on_display).setAlpha(0.5f)
        }

    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.draw_overlay_btn -> {
                PermissionUtils.askDrawOverlayPermission(this)
            }
            R.id.device_admin_btn -> {
                // Device admin is requested only after the user confirms, and "Later" just
                // dismisses the dialog.
                AlertDialog.Builder(this)
                        .setTitle("Enable device admin")
                        .setMessage("Enable device admin to reduce battery when using Always on Display, if you want to uninstall the app, please disable device admin first")
                        .setPositiveButton("Enable") { dialogInterface: DialogInterface, i: Int ->
                            DeviceAdminUtils.askDeviceAdminEnable(this@PermissionActivity)
                        }
                        .setNegativeButton("Later", null)
                        .create()
                        .show()
            }
            R.id.read_phone_state -> {
                PermissionUtils.askReadPhoneStatePermission(this)
            }
            R.id.notification_alert -> {
                // The result comes back through onActivityResult, which refreshes the buttons.
                var intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                startActivityForResult(intent, NOTIFICATION_REQUEST)
            }
            R.id.start_always_on_display -> {
                // The interstitial appears only if one has finished loading; MainActivity starts
                // either way.
                if (isPrimaryPermissionGrant(this)) {
                    showInterstitialAds()
                    val intent = Intent(this@PermissionActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    // Each missing primary permission's button shakes for 500 ms to show what
                    // blocks the start. Notification access is not checked here.
                    if (!PermissionUtils.hasDrawOverLaysPermission(this)) {
                        ViewAnimator.animate(findViewById<TextView>(R.id.draw_overlay_btn))
                                .shake()
                                .interpolator(LinearInterpolator())
                                .duration(500)
                                .start()
                    }
                    if (!DeviceAdminUtils.isDeviceAdminEnable(this)) {
                        ViewAnimator.animate(findViewById<LinearLayout>(R.id.device_admin_btn))
                                .shake()
                                .interpolator(LinearInterpolator())
                                .duration(500)
                                .start()
                    }
                    if (!PermissionUtils.hasReadPhoneStatePermisison(this)) {
                        ViewAnimator.animate(findViewById<TextView>(R.id.read_phone_state))
                                .shake()
                                .interpolator(LinearInterpolator())
                                .duration(500)
                                .start()
                    }

                }
            }
        }
    }

    /**
     * Any screen started for a result returns here. Without this refresh, the buttons would keep
     * their old colours.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        updateUI()
    }

    /**
     * The grant results are not read because updateUI queries every permission again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        updateUI()
    }
}
