/*
 * Device-admin receiver that overrides nothing, so the platform's default callbacks apply.
 */
package com.welrovan.os10.device_admin;

import android.app.admin.DeviceAdminReceiver;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
