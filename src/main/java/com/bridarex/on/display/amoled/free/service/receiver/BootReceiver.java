/*
 * Restarts the app's service through Ultility.startService for any broadcast delivered here while
 * ContextSessionData.instance reports the feature enabled; otherwise it only logs the flag.
 */
package com.bridarex.on.display.amoled.free.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridarex.on.display.amoled.free.ContextSessionData;
import com.bridarex.on.display.amoled.free.utils.Ultility;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Ultility.log("boot ..." + ContextSessionData.instance.isEnable());
        if (ContextSessionData.instance.isEnable()) {
            Ultility.log("restart service on boot ...");
            Ultility.startService(context);
        }
    }
}
