/*
 * On every broadcast it receives, on API 8 and above, calls MoveApps.CallRefreshBroadcast with the
 * context; on older versions it does nothing.
 */
package com.tornerix.moveapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MoveAppReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

            MoveApps.CallRefreshBroadcast(context);
        }
    }
}
