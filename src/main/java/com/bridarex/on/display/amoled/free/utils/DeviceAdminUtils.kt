/*
 * Gathers the device-policy calls around one admin component, the app's device-admin receiver:
 * checking that it is active, asking the user to activate it, and locking the screen. lockScreen
 * does nothing until activation has succeeded, so callers check or ask first.
 */
package com.bridarex.on.display.amoled.free.utils

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.bridarex.on.display.amoled.free.service.receiver.MyDeviceAdminReceiver

object DeviceAdminUtils {
    /**
     * Matched in onActivityResult; it differs from the PermissionUtils codes, so one activity can
     * tell all the answers apart.
     */
    const val REQUEST_DEVICE_ADMIN = 10212

    private fun adminComponent(context: Context) = ComponentName(context, MyDeviceAdminReceiver::class.java)

    private fun policyManager(context: Context) = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    fun isDeviceAdminEnable(context: Context): Boolean {
        return policyManager(context).isAdminActive(adminComponent(context))
    }

    /**
     * Opens the system's add-device-admin screen; the answer comes back to onActivityResult.
     */
    fun askDeviceAdminEnable(activity: Activity) {
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent(activity))
        activity.startActivityForResult(intent, REQUEST_DEVICE_ADMIN)
    }

    /**
     * Turns the screen off and locks it now. Only an active device admin may; otherwise nothing
     * happens.
     */
    fun lockScreen(context: Context) {
        if (isDeviceAdminEnable(context)) {
            policyManager(context).lockNow()
        }
    }
}
