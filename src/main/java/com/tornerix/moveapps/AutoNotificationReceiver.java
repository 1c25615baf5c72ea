/*
 * Handles a broadcast and posts one of three reminders, picked by the NOTIFICATION_TYPE string
 * extra. For cache, a worker thread lists launchable apps and asks PackageManager, through
 * reflection, for each one's size stats, summing cacheSize until the last callback compares the
 * total with the notfClearCache preference. For moving, the same listing counts apps that may go
 * to external storage and compares that count with notfMoveApps. For backup, whole days since
 * AppsBackup.LAST_BACKUP are compared with notfBackupApps. Results reach messageHandler, which
 * builds the text from the shared fields and calls pushNotification.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AutoNotificationReceiver extends BroadcastReceiver{

    /**
     * Latest app list from getInstalledApps, replaced by each run and reset after a cache or move
     * notice.
     */
    public ArrayList<BasicInfo> allApps;
    public Context context;
    /**
     * Running sum of cache bytes, added to from the stats callbacks under the sizesLeft lock.
     */
    public long totalCache = 0;
    /**
     * totalMovableApps grows as a side effect of getInstalledApps; days is set by the backup check
     * and read when message 3 is handled.
     */
    public int totalMovableApps = 0, days = 0;
    /**
     * Created without a Looper, so it runs on the thread that built the receiver; the workers send
     * ids 1 to 3 here instead of notifying from their own threads.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The sum is shown, then zeroed so a later run on this instance starts fresh.
                    pushNotification(context, 1, "Clear Cache", "You can free-up " + HomeActivity.sizeToStr(totalCache) + " storage by just clearing app cache, speed up your phone!");
                    totalCache = 0;
                    allApps = new ArrayList<BasicInfo>();
                    break;
                case 2:
                    pushNotification(context, 2, "Move Apps", "There are " + totalMovableApps +" apps you can move to external storage, free-up that internal storage!");
                    totalMovableApps = 0;
                    allApps = new ArrayList<BasicInfo>();
                    break;
                case 3:
                    pushNotification(context, 3, "Backup Apps", "It's been "+ days+" days since you last took a backup of your apps, tap here to backup now!");
                    break;
            }
        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Kept in a field for messageHandler, which builds its notice after onReceive has
        // returned.
        this.context = context;
        Bundle extras = intent.getExtras();
        if(extras != null) {
            String notificationType = extras.getString(HomeActivity.NOTIFICATION_TYPE);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if(notificationType.equals(HomeActivity.CACHECLEAR_NI)) {
                new Thread() {
                    @SuppressLint("NewApi")
                    public void run() {
                        try {
                            allApps = getInstalledApps(context);
                            // The callbacks arrive in any order and on binder threads; the last
                            // one to arrive, or a failed request, compares the total.
                            final int[] sizesLeft = { allApps.size() };
                            // With no launchable apps the counter starts at 0, no callback ever
                            // runs and no notice is sent.
                            for(int i = 0; i < allApps.size(); i++) {
                                PackageManager pm = context.getPackageManager();
                                IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
                                    @Override
                                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                                        synchronized (sizesLeft) {
                                            if (pStats != null)
                                                totalCache += pStats.cacheSize;

                                            // Once every package has reported, compare the total with the limit
                                            if(--sizesLeft[0] == 0) {
                                                // Limit in bytes, default 51200000; example: caches
                                                // summing 60,000,000 reach it and send message 1,
                                                // while 40,000,000 send nothing.
                                                long limitValue = Long.parseLong(prefs.getString("notfClearCache","51200000"));
                                                if(totalCache >= limitValue) {
                                                    messageHandler.sendEmptyMessage(1);
                                                }

                                            }
                                        }
                                    }

                                };
                                try {
                                    // getPackageSizeInfo is found by reflection; when lookup or
                                    // call fails, the observer is called by hand with null so the
                                    // countdown still reaches 0.
                                    Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                                    try {
                                        getPackageSizeInfo.invoke(pm, allApps.get(i).pname, observer);

                                    } catch (Exception e) {
                                        observer.onGetStatsCompleted(null, false);
                                    }
                                } catch (Exception e) {
                                    observer.onGetStatsCompleted(null, false);
                                }
                            }
                        } catch (Exception e) {

                        }

                    }
                }.start();

            }
            else if(notificationType.equals(HomeActivity.MOVEAPPS_NI)) {
                // Zeroed before listing because getInstalledApps adds each movable app to it.
                totalMovableApps = 0;
                new Thread() {
                    @SuppressLint("NewApi")
                    public void run() {
                        try {
                            allApps = getInstalledApps(context);
                            // With the default limit of 5, four movable apps send nothing and five
                            // send message 2.
                            int limitValue = Integer.parseInt(prefs.getString("notfMoveApps","5"));
                            if(totalMovableApps >= limitValue) {
                                messageHandler.sendEmptyMessage(2);
                            }


                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            else if(notificationType.equals(HomeActivity.BACKUPAPPS_NI)) {
                long lastBackupTimeStamp = prefs.getLong(AppsBackup.LAST_BACKUP, 0);
                if (lastBackupTimeStamp == 0) {
                    // No backup yet: the days are counted from now, as the app's first start does
                    AppsBackup.updateLastBackupTimeStamp(context);
                    lastBackupTimeStamp = prefs.getLong(AppsBackup.LAST_BACKUP, 0);
                }
                // Integer division below keeps whole days only and drops the partial day.
                long timeDiff = System.currentTimeMillis() - lastBackupTimeStamp;
                int limitValue = Integer.parseInt(prefs.getString("notfBackupApps","15"));
                // Example: a gap of 1,300,000,000 ms divided by 86,400,000 ms per day gives 15,
                // which meets the default limit of 15.
                days = (int) (timeDiff / 86400000L);

                if(days >= limitValue) {
                    messageHandler.sendEmptyMessage(3);
                }

            }

        }

    }

    /**
     * Each type uses its id as both PendingIntent request code and notification id, so types stay
     * separate and a repeat of one type replaces its earlier notice; HomeActivity receives the id
     * as an int under NOTIFICATION_TYPE.
     */
    public static void pushNotification(Context context, int notfID, String contentTitle, String contentText) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(contentTitle).setContentText(contentText);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        // Tapping dismisses the notice; SINGLE_TOP below reuses HomeActivity when it is already on
        // top.
        mBuilder.setAutoCancel(true);

        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.putExtra(HomeActivity.NOTIFICATION_TYPE, notfID);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notfID, notificationIntent, 0);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notfID, mBuilder.build());
    }

    @SuppressLint("NewApi")
    private ArrayList<BasicInfo> getInstalledApps(Context context) {
        final ArrayList<BasicInfo> res = new ArrayList<BasicInfo>();
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(
                PackageManager.GET_PERMISSIONS | PackageManager.GET_RECEIVERS);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            ApplicationInfo appInfo = p.applicationInfo;
            if (context.getPackageManager().getLaunchIntentForPackage(
                    p.packageName) != null) {
                // This app can be launched using the default launch intent
                // so it's not a hidden / service app
                BasicInfo newInfo = new BasicInfo();

                String[] pkg_permission = p.requestedPermissions;
                if (pkg_permission != null) {
                    // Permission names are compared ignoring case; a match marks the app as
                    // starting on boot.
                    for (int l = 0; l < pkg_permission.length; l++) {
                        if (pkg_permission[l]
                                .compareToIgnoreCase("android.permission.RECEIVE_BOOT_COMPLETED") == 0) {
                            newInfo.onboot = true;
                        }
                    }
                }

                ActivityInfo[] pkg_receivers = p.receivers;
                // The labeled break stops scanning receivers at the first widget provider key.
                out: if (pkg_receivers != null) {
                    for (int l = 0; l < pkg_receivers.length; l++) {
                        Bundle pkg_bundle = pkg_receivers[l].metaData;
                        if (pkg_bundle != null) {
                            Set<String> arr = pkg_receivers[l].metaData.keySet();
                            if (arr != null) {
                                for (String s : arr) {
                                    if (s.compareToIgnoreCase("android.appwidget.provider") == 0) {
                                        // Widget provider
                                        newInfo.widget = true;
                                        break out;
                                    }
                                }

                            }
                        }
                    }
                }

                newInfo.appname = appInfo.loadLabel(context.getPackageManager())
                        .toString();
                newInfo.pname = p.packageName;

                newInfo.movable = false;

                // Movable means not a system app, not already on external storage, and declaring
                // preferExternal or auto install location; installLocation is read by reflection
                // and any failure leaves movable false.
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                    // Not system
                    try {
                        Field fld = PackageInfo.class
                                .getField("installLocation");
                        int installLoc = fld.getInt(p);
                        newInfo.movable = false;

                        if (((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                                && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM
                                && (installLoc == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL || installLoc == PackageInfo.INSTALL_LOCATION_AUTO)) {
                            newInfo.movable = true;
                        }
                    } catch (Throwable e) {

                    }

                }
                if(newInfo.movable) {
                    totalMovableApps++;
                }
                res.add(newInfo);

            }
        }
        return res;
    }

    /**
     * Trimmed app record holding only what the checks above need.
     */
    private class BasicInfo {
        public String appname = "";
        public String pname = "";
        public boolean movable = false;
        public boolean widget = false;
        public boolean onboot = false;
    }
}
