package com.tornerix.moveapps;

import android.content.DialogInterface;

class AppsBackupFragmentAppsBackupAdapter1RecyclerViewGestureListenerClosure3 implements DialogInterface.OnClickListener {
    final BackupGestureListener gestureListener;
    AppsBackupFragmentAppsBackupAdapter1RecyclerViewGestureListenerClosure3(BackupGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }
    public void onClick(DialogInterface dialog, int which) { }
}
