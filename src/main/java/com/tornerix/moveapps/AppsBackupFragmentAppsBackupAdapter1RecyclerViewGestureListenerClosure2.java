package com.tornerix.moveapps;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;

class AppsBackupFragmentAppsBackupAdapter1RecyclerViewGestureListenerClosure2 implements DialogInterface.OnClickListener {
    final BackupGestureListener gestureListener;
    final HPInfo info;
    AppsBackupFragmentAppsBackupAdapter1RecyclerViewGestureListenerClosure2(final BackupGestureListener gestureListener, final HPInfo info) {
        this.gestureListener = gestureListener;
        this.info = info;
    }
    public void onClick(DialogInterface dialog, int which) {
        if(HomeActivity.isExternalStorageWritable()) {
            AppsBackup.processQueueBackup = new ArrayList<>();
            final BackupInfo temp = new BackupInfo();
            temp.apkFilePath = info.apkFilePath;
            temp.appname = info.appname;
            temp.pname = info.pname;
            temp.versionCode = info.versionCode;
            AppsBackup.processQueueBackup.add(temp);
            AppsBackupFragment.createBackup = gestureListener.
                    fragment.new CreateBackup();
            AppsBackupFragment.createBackup.execute("1");
        }
        else {
            Toast.makeText(gestureListener.viewHolder.context, R.string.backup_not_performed, Toast.LENGTH_LONG).show();
        }
    }
}
