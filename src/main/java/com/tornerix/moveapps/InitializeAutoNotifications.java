/*
 * Calls HomeActivity.enableAutoNotifications when the device finishes booting or when this app's
 * own package is replaced; all other broadcasts are ignored.
 */
package com.tornerix.moveapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InitializeAutoNotifications extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        // A missing action or data string throws inside the check, and the exception is caught and
        // printed here.
        try {
            if ((intent.getAction().compareTo(Intent.ACTION_PACKAGE_REPLACED) == 0
                    && intent.getDataString().compareToIgnoreCase("package:com.tornerix.moveapps") == 0)
                    || intent.getAction().compareTo(Intent.ACTION_BOOT_COMPLETED) == 0) {
                HomeActivity.enableAutoNotifications(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
