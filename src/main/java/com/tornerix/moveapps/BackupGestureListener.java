/*
 * Turns touches on one backup-list row into actions, sharing the multi-select switch
 * AppsBackup.activatedMultiSelect with the fragment. A long press turns multi-select on and
 * toggles the row; later taps toggle rows through the adapter, and a confirmed tap that leaves
 * nothing selected turns the mode off. Outside multi-select a confirmed tap asks for confirmation,
 * then backs the app up on tab 0 or installs its saved APK on the other tab.
 */
package com.tornerix.moveapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;

class BackupGestureListener extends GestureDetector.SimpleOnGestureListener {
    final AppsBackupFragment.AppsBackupAdapter adapter;
    final AppsBackupFragment fragment;
    final AppsBackupFragment.AppsBackupAdapter.ListItemViewHolder viewHolder;

    BackupGestureListener(AppsBackupFragment.AppsBackupAdapter adapter, AppsBackupFragment.AppsBackupAdapter.ListItemViewHolder viewHolder){
        this.adapter = adapter;
        // Taken from the adapter so backups start on the fragment that owns the list.
        this.fragment = adapter.fragment;
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Tap-up has already toggled this row, so an empty selection here means the last pick was
        // undone and the mode ends.
        if (AppsBackup.activatedMultiSelect) {
            // Already in contextual action bar mode
            if(adapter.getSelectedItemCount() == 0) {
                AppsBackup.activatedMultiSelect = false;
            }

        } else if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            final HPInfo temp_pi = adapter.getItem(viewHolder.getAdapterPosition());
            if (AppsBackup.currentTab == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(viewHolder.context);
                builder.setMessage("Do you want to backup '" +
                        temp_pi.appname + "'?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Without writable external storage a toast is shown and nothing
                                // is queued.
                                if(HomeActivity.isExternalStorageWritable()) {
                                    // A fresh one-item queue means only this app is processed when
                                    // startCreateBackup runs.
                                    AppsBackup.processQueueBackup = new ArrayList<>();
                                    final BackupInfo temp = new BackupInfo();
                                    temp.apkFilePath = temp_pi.apkFilePath;
                                    temp.appname = temp_pi.appname;
                                    temp.pname = temp_pi.pname;
                                    temp.versionCode = temp_pi.versionCode;
                                    AppsBackup.processQueueBackup.add(temp);
                                    fragment.startCreateBackup();
                                }
                                else {
                                    Toast.makeText(viewHolder.context, R.string.backup_not_performed, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                builder.show();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(viewHolder.context);
                builder.setMessage("Do you want to restore '" +
                        temp_pi.appname + "'?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Restore installs the APK stored at the row's apkFilePath.
                                AppsBackup.installLocalApk(temp_pi.apkFilePath, viewHolder.context);
                            }    })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                builder.show();
            }
        }

        return super.onSingleTapConfirmed(e);
    }


    @Override
    public void onLongPress(MotionEvent e) {
        if(!AppsBackup.activatedMultiSelect) {
            AppsBackup.activatedMultiSelect = true;
            // A long press brings no tap callback, so the pressed row is toggled here; when
            // multi-select is already on, a long press changes nothing.
            onSingleTapUp(e);
        }
        super.onLongPress(e);
    }



    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Position is read now, since rows may have moved since binding; rows at NO_POSITION are
        // ignored.
        if (AppsBackup.activatedMultiSelect && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            adapter.toggleSelection(viewHolder.getAdapterPosition());
        }
        return super.onSingleTapUp(e);
    }

}
