/*
 * Empty device-admin receiver that inherits all DeviceAdminReceiver behaviour and overrides no
 * callbacks.
 */
package com.bridarex.on.display.amoled.free.service.receiver;

import android.app.admin.DeviceAdminReceiver;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
