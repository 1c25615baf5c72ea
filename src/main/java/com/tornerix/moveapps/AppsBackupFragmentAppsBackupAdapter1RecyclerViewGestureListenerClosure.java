package com.tornerix.moveapps;

import android.content.DialogInterface;

class AppsBackupFragmentAppsBackupAdapter1RecyclerViewGestureListenerClosure implements DialogInterface.OnClickListener {
    final BackupGestureListener gestureListener;
    AppsBackupFragmentAppsBackupAdapter1RecyclerViewGestureListenerClosure(BackupGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }
    public void onClick(DialogInterface dialog, int which) { }
}
