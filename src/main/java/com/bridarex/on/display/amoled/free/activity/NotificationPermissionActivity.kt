/*
 * Short-lived activity that opens the notification listener settings when NotificationService
 * reports it is not running. Either way it posts a close event on the default EventBus and
 * finishes, right away or after the settings screen returns.
 */
package com.bridarex.on.display.amoled.free.activity

import android.content.Intent
import android.os.Bundle
import com.bridarex.on.display.amoled.free.service.NotificationService
import org.greenrobot.eventbus.EventBus

class NotificationPermissionActivity : BaseActivity() {

    val NOTIFICATION_REQUEST = 10211

    class NotificationPermissionActivityCloseMessageEvent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!NotificationService.isNotificationServiceRunning) {
            val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            startActivityForResult(intent, NOTIFICATION_REQUEST)
        } else {
            EventBus.getDefault().post(NotificationPermissionActivityCloseMessageEvent())
            finish()

        }
    }


    /**
     * Runs for any request code and result, so the close event is posted whether or not access was
     * granted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EventBus.getDefault().post(NotificationPermissionActivityCloseMessageEvent())
        finish()
    }

}
