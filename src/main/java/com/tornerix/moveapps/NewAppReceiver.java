/*
 * Reacts to a package broadcast by looking up the named package and, for a non-system app that
 * MoveApps.getAppInfo reports as movable and not on SD, posting a notification. Tapping it leads
 * either to the move warning screen or to the system app details page. It is skipped for apps on
 * the ignore list or when the "notification" preference is off, and its vibration, light and sound
 * come from preferences. After any package that could be looked up, system apps included, each of
 * the six list screens is told to refresh through its CallRefreshBroadcast.
 */
package com.tornerix.moveapps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * BroadcastReceiver when new package installed
 */
public class NewAppReceiver extends BroadcastReceiver {
	@Override  
	public void onReceive(final Context context, Intent intent) {
	    int apiLevel = Build.VERSION.SDK_INT;

	    // Below API 8 nothing happens at all, not even the list refresh.
	    if (apiLevel >= Build.VERSION_CODES.FROYO) { 
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String appname = "";
			String packageName = "";
			PackageInfo p = null;
			boolean showNotf = false;
			PInfo pi = null;

			// Any exception in this block, such as the package no longer being found, returns
			// before the refresh broadcasts at the end.
			try {
		    	packageName = intent.getDataString();
		    	// The data string has the form "package:com.example.app", so removing the scheme
		    	// prefix leaves the bare package name.
		    	packageName = packageName.replaceFirst("package:", "");
		    	
		    	if (packageName == null || packageName == "") return;

		    	p = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA | PackageManager.GET_RECEIVERS);
				ApplicationInfo appInfo = p.applicationInfo;

				// System apps keep pi null and showNotf false, so they get no notification but
				// still reach the refresh below.
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
					pi = MoveApps.getAppInfo(appInfo, p, context);
					appname = pi.appname;

					if (pi.movable && !pi.onSD) showNotf = true;
				}
			} catch (Exception e) { return; }   
			
			try {	
				//Skip notification if app in ignore list or user disabled notifications
				if (showNotf && !MoveApps.checkInIgnoreList(packageName, context) && (prefs.getBoolean("notification", true))) {
					//Setup notification manager
				    String ns = Context.NOTIFICATION_SERVICE;
				    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	
				    //Setup notification icon and other details
				    int icon = R.drawable.ic_launcher;
				    CharSequence tickerText = "MoveApps";
				    long when = System.currentTimeMillis();
				    
				    Notification notification = new Notification(icon, tickerText, when);
				    
				    CharSequence contentTitle = appname + " [" + context.getString(R.string.app_name) + "]";
				    CharSequence contentText = context.getString(R.string.app_can_be_moved);
	
					Intent notificationIntent = new Intent();
				    
				    //Get preference for warning
				    apiLevel = Build.VERSION.SDK_INT;
					// The preference is stored as a string with default "2"; only the value 2
					// sends widget or on-boot apps to the warning screen, and a non-numeric value
					// throws into the empty catch, so no notification is posted.
					int showMoveWarning = Integer.parseInt(prefs.getString("showMoveWarning", "2"));
					    
					//Widget/onboot apps go to the warning screen, others directly to the app's settings page
			    	if ((pi.onboot || pi.widget) && (showMoveWarning == 2)) {
						notificationIntent = new Intent(context, MoveAppWarning.class);  
		    			notificationIntent.putExtra("pname", pi.pname);
		    			notificationIntent.putExtra("appname", pi.appname);
		    			notificationIntent.putExtra("widget", pi.widget);
		    			notificationIntent.putExtra("onboot", pi.onboot);
		    			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		    		} else {
					    //API 9+ uses "android.settings.APPLICATION_DETAILS_SETTINGS",
				    	//older versions open InstalledAppDetails directly
		    			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
					    	notificationIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
					    	Uri uri = Uri.fromParts("package", packageName, null);
					    	notificationIntent.setData(uri);
					    } else {
					    	String strnfo = (apiLevel==Build.VERSION_CODES.FROYO) ? "pkg" : "com.android.settings.ApplicationPkgName";
							notificationIntent.setAction(Intent.ACTION_VIEW);
						    notificationIntent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
						    notificationIntent.putExtra(strnfo, packageName);
					    }
				    }
		    		
		    		// The request code changes after every posted notification, so each one gets
		    		// its own PendingIntent instead of reusing an earlier one with older extras.
		    		PendingIntent contentIntent = PendingIntent.getActivity(context, MoveApps.notfID, notificationIntent, 0);
			    
				    //Setup notification
		    	    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		    	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
				        
		    	    //Setup notification vibrate
		    	    if (prefs.getBoolean("notfVibrate", true))
		    	    	notification.defaults |= Notification.DEFAULT_VIBRATE;
		    	    
		    	    //Setup LED
		    	    if (prefs.getBoolean("notfLight", false)) {
		    	    	// With the "notfLight" preference on, the LED blinks green, 300 ms on and
		    	    	// 1000 ms off.
		    	    	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		    	    	notification.ledARGB = Color.GREEN;
		    	    	//LED on : LED off durations
		    	    	notification.ledOnMS = 300;
		    	    	notification.ledOffMS = 1000;
		    	    }
		    	    
		    	    notification.sound = Uri.parse(prefs.getString("notfRingtone1", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));  //Falls back to default notification URI
				    
				    //Publish the notification
					mNotificationManager.notify(packageName, 0, notification);
	
					MoveApps.notfID++;
				}
			} catch (Exception e) {}
			
			//Update all lists
			AppManager.CallRefreshBroadcast(context);
			MoveApps.CallRefreshBroadcast(context);
			AppsBackup.CallRefreshBroadcast(context);
			DisableApps.CallRefreshBroadcast(context);
			Uninstaller.CallRefreshBroadcast(context);
			AppsByUsage.CallRefreshBroadcast(context);
	    }
	}
}
