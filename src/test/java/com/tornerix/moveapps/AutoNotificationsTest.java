/*
 * Tests the reminder alarms and notifications without waiting for real alarms. The tests call the
 * boot receiver and the alarm receiver directly, write the limit preferences those receivers read,
 * and then inspect the shadow alarm and notification managers. The notification ids read back tie
 * each reminder to its kind: 1 for clearing cache, 2 for moving apps and 3 for backup.
 */
package com.tornerix.moveapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AutoNotificationsTest {
	private Context context;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		SampleApps.freshProcess();
		SampleApps.installDefaults();
		context = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Hands a new receiver the intent an alarm would fire, with the reminder kind in
	 * NOTIFICATION_TYPE, and calls settle before the test reads the notifications.
	 */
	private void receive(String type) {
		Intent alarm = new Intent(context, AutoNotificationReceiver.class).putExtra(HomeActivity.NOTIFICATION_TYPE, type);
		new AutoNotificationReceiver().onReceive(context, alarm);
		SampleApps.settle();
	}

	/**
	 * commit() writes synchronously, so the next receive call already reads the new limit.
	 */
	private void limit(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	@Test
	public void bootAndThisAppsReplacementScheduleTheThreeReminders() {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A replacement broadcast for another package must schedule nothing, which the zero count
		// right after it checks.
		Intent replacedOther = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.movable"));
		new InitializeAutoNotifications().onReceive(context, replacedOther);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		new InitializeAutoNotifications().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
		// A move-apps limit of "0" turns that reminder off, so re-enabling leaves 2 of the 3
		// alarms.
		limit("notfMoveApps", "0");
		HomeActivity.enableAutoNotifications(context);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void cacheReminderComesOnlyAtOrOverItsLimit() {
		receive(HomeActivity.CACHECLEAR_NI); // 3000 bytes of cache, limit 51200000
		assertEquals(0, shadowOf(notifications).size());
		// The cache holds 3000 bytes, so a limit of 3000 meets it exactly and the reminder fires;
		// 3000 / 1024 = 2.93, shown as 2.9KB.
		limit("notfClearCache", "3000");
		receive(HomeActivity.CACHECLEAR_NI);
		Notification cache = shadowOf(notifications).getNotification(1);
		assertEquals("Clear Cache", shadowOf(cache).getContentTitle().toString());
		assertTrue(shadowOf(cache).getContentText().toString().contains("2.9KB"));
	}

	@Test
	public void moveAndBackupRemindersCountMovableAppsAndDays() {
		// With one movable app, a limit of 2 is not reached and nothing is posted; lowering the
		// limit to 1 makes the same call post notification 2.
		limit("notfMoveApps", "2");
		receive(HomeActivity.MOVEAPPS_NI); // one movable app on internal storage
		assertEquals(0, shadowOf(notifications).size());
		limit("notfMoveApps", "1");
		receive(HomeActivity.MOVEAPPS_NI);
		assertTrue(shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString().startsWith("There are 1 apps"));

		// With no stored last backup time the count of days starts at zero, so nothing is added
		// and the total stays at the one move reminder.
		receive(HomeActivity.BACKUPAPPS_NI); // no backup yet: the days count from now
		assertEquals(1, shadowOf(notifications).size());
		long day = 86400000L;
		// With no backup limit set in this test, 14 days and one second ago still posts nothing,
		// while 15 days and one second ago posts notification 3 reporting 15 whole days.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(AppsBackup.LAST_BACKUP, System.currentTimeMillis() - 14 * day - 1000).commit();
		receive(HomeActivity.BACKUPAPPS_NI);
		assertEquals(1, shadowOf(notifications).size());
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(AppsBackup.LAST_BACKUP, System.currentTimeMillis() - 15 * day - 1000).commit();
		receive(HomeActivity.BACKUPAPPS_NI);
		assertTrue(shadowOf(shadowOf(notifications).getNotification(3)).getContentText().toString().contains("15 days"));
	}

	@Test
	public void tappingAReminderOpensItsScreen() {
		limit("notfMoveApps", "1");
		receive(HomeActivity.MOVEAPPS_NI);
		// The content intent keeps the intent it will launch, so starting HomeActivity with it
		// shows what a tap on the reminder opens.
		Intent tap = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, tap).setup();
		HomeActivity home = controller.get();
		SampleApps.settle(home);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MoveApps);
		// A NOTIFICATION_TYPE of 3 delivered through newIntent switches the same running activity
		// to the backup screen.
		Intent backup = new Intent(context, HomeActivity.class).putExtra(HomeActivity.NOTIFICATION_TYPE, 3);
		controller.newIntent(backup); // what a tap delivers to the running app

		SampleApps.settle(home);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppsBackup);
	}
}
