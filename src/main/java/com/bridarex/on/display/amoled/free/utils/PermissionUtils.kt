/*
 * Checks and requests the two permissions the app asks for in-app, each with its own request code:
 * overlay drawing through a round trip to a settings screen, and phone state through a runtime
 * request.
 */
package com.bridarex.on.display.amoled.free.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object PermissionUtils {
    const val REQUEST_DRAW_OVERLAY = 10213
    const val REQUEST_READ_PHONE_STATE = 10214

    fun hasDrawOverLaysPermission(context: Context): Boolean {
        // Below API 23 overlay drawing comes with the app, so the check is true without calling
        // canDrawOverlays, which only exists from that level.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }

    /**
     * Opens the overlay-permission settings screen for this app; coming back reaches
     * onActivityResult.
     */
    fun askDrawOverlayPermission(activity: Activity) {
        // The package: URI opens the settings screen on this app's own entry.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
        activity.startActivityForResult(intent, REQUEST_DRAW_OVERLAY)
    }

    fun hasReadPhoneStatePermisison(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks at run time; the answer comes back to onRequestPermissionsResult.
     */
    fun askReadPhoneStatePermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_READ_PHONE_STATE)
    }
}
