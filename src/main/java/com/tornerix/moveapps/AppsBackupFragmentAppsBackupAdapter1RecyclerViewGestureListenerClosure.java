package com.tornerix.moveapps;

import android.content.DialogInterface;

class AppsBackupFragmentAppsBackupAdapter1RecyclerViewGestureListenerClosure implements DialogInterface.OnClickListener {
    final RecyclerViewGestureListener gestureListener;
    AppsBackupFragmentAppsBackupAdapter1RecyclerViewGestureListenerClosure(RecyclerViewGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }
    public void onClick(DialogInterface dialog, int which) { }
}
