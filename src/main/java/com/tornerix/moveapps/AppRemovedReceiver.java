/*
 * Forwards one received broadcast to six screens, calling each CallRefreshBroadcast in turn with
 * the same context, so all of them refresh their app lists.
 */
package com.tornerix.moveapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppRemovedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AppManager.CallRefreshBroadcast(context);
        MoveApps.CallRefreshBroadcast(context);
        AppsBackup.CallRefreshBroadcast(context);
        DisableApps.CallRefreshBroadcast(context);
        Uninstaller.CallRefreshBroadcast(context);
        AppsByUsage.CallRefreshBroadcast(context);
    }
}
