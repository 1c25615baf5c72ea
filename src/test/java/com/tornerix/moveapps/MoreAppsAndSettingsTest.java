/*
 * Tests MoreApps, which loads a catalogue list and icons over HTTP, along with AppSettings and the
 * feedback dialog. Setup creates a CatalogServer serving files from stubs/catalog and routes the
 * app's HTTP traffic to it through the http.proxyHost and http.proxyPort system properties. Tests
 * start the server themselves, so one can first find the catalogue unreachable. Teardown stops the
 * server and clears both properties so later tests do not send traffic to a closed proxy. The
 * settings tests call preference listeners directly and read alarms and started activities from
 * the shadows.
 */
package com.tornerix.moveapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import catalog.CatalogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsAndSettingsTest {
	private CatalogServer catalog;

	@Before
	public void pointAtTheCatalogueStandIn() throws Exception {
		// Port 0 is passed and port() is read back for the proxy setting.
		catalog = new CatalogServer(0, new File("stubs/catalog"));
		// These standard Java proxy properties send plain HTTP requests through the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(catalog.port()));
	}

	@After
	public void stop() {
		catalog.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void moreAppsListsTheCatalogueButThisAppAndATapOpensTheStore() {
		catalog.start();
		MoreApps activity = Robolectric.buildActivity(MoreApps.class).setup().get();
		SampleApps.settle(activity);
		ListView list = (ListView) activity.findViewById(R.id.appList);
		// Three entries are listed, and the first row shows File Explorer's name and description.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("File Explorer", SampleApps.text(list.getChildAt(0), R.id.appName));
		assertEquals("Browse and manage your files", SampleApps.text(list.getChildAt(0), R.id.appDetail));
		// Row 1 is SMS Notifier; tapping it opens its store page.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("market://details?id=com.tornerix.smsnotifier", shadowOf(activity).getNextStartedActivity().getDataString());

		List<Runnable> downloads = new ArrayList<Runnable>();
		// From here AsyncTasks are only collected, so the test decides when each icon download
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		// Row 0 is built first and queues File Explorer's icon download at index 0; reusing the
		// same view for row 1 queues SMS Notifier's at index 1.
		View row = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, row, list); // the row, scrolled away, now holds SMS Notifier
		downloads.get(1).run();
		// Running the older download last checks that a reused row keeps the icon of the app it
		// now shows: the pixel at 16,16 must match sms_notifier.png.
		downloads.get(0).run(); // File Explorer's icon comes last
		SampleApps.settle(activity);
		Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
		assertEquals(BitmapFactory.decodeFile("stubs/catalog/icons/sms_notifier.png").getPixel(16, 16), shown.getPixel(16, 16));
	}

	@Test
	public void serverDownShowsNoConnectionAndReloadFillsTheList() throws Exception {
		// Binding port 0 takes a free port, and closing it leaves nothing listening there, so
		// connections through the proxy fail.
		ServerSocket free = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		free.close(); // down: nothing listens where the app is pointed
		final MoreApps activity = Robolectric.buildActivity(MoreApps.class).setup().get();
		// Waits until the failed load has hidden the progress bar; 30 bounds the wait.
		SampleApps.settleUntil(activity, () -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE, 30);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_connection).getVisibility());
		// The proxy is pointed back at the catalogue server, and the server is started before
		// Reload, which must load again and hide the no-connection view.
		System.setProperty("http.proxyPort", String.valueOf(catalog.port()));
		catalog.start();
		activity.findViewById(R.id.reload).performClick();
		SampleApps.settle(activity);
		assertEquals(3, ((ListView) activity.findViewById(R.id.appList)).getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.no_connection).getVisibility());
	}

	private static void click(PreferenceActivity settings, String key) {
		// Calls the click listener directly; a preference without one throws a
		// NullPointerException here.
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void settingsSetOrCancelTheRemindersAndOpenTheirPages() {
		ActivityController<AppSettings> controller = Robolectric.buildActivity(AppSettings.class).setup();
		AppSettings settings = controller.get();
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		ListPreference cache = (ListPreference) settings.findPreference("notfClearCache");
		// A nonzero reminder limit schedules one alarm, and "0" cancels it again.
		cache.getOnPreferenceChangeListener().onPreferenceChange(cache, "10240000");
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		cache.getOnPreferenceChangeListener().onPreferenceChange(cache, "0");
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		ListPreference backup = (ListPreference) settings.findPreference("notfBackupApps");
		backup.getOnPreferenceChangeListener().onPreferenceChange(backup, "7");
		// The next alarm's pending intent targets AutoNotificationReceiver, the receiver
		// AutoNotificationsTest drives.
		assertEquals(AutoNotificationReceiver.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

		// The backup folder summary ends with ManageApps-Backup.
		assertTrue(settings.findPreference("appsBackupLoc").getSummary().toString().endsWith("/ManageApps-Backup"));
		click(settings, "proVersion");
		assertEquals("market://details?id=com.tornerix.moveappspro", shadowOf(settings).getNextStartedActivity().getDataString());
		// The promoted-app title starts with "Try", and its click opens a store page for a package
		// under com.
		String promoted = settings.findPreference("promoteApps").getTitle().toString();
		assertTrue(promoted.startsWith("Try "));
		click(settings, "promoteApps");
		assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith("market://details?id=com."));
		click(settings, "about");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version "));
		click(settings, "whatsNew");
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.wvWhatsNew));

		((Toolbar) settings.findViewById(R.id.toolbar)).getChildAt(0).performClick(); // the navigation icon
		assertTrue(settings.isFinishing());
	}

	@Test
	public void feedbackMailsTheAuthorsOrRatesTheApp() {
		// Drawer row 10 of HomeActivity opens the feedback dialog.
		HomeActivity home = SampleApps.home(0).get();
		home.selectItem(10);
		Dialog feedback = ShadowDialog.getLatestDialog();
		feedback.findViewById(R.id.suggestionBug).performClick();
		// The bug report goes through a chooser; the send intent it wraps holds one address, and
		// its text includes the SDK level the test runs at, 35.
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Android Version: 35"));
		home.selectItem(10);
		// A second feedback dialog's five-star button opens this app's own store page.
		ShadowDialog.getLatestDialog().findViewById(R.id.rate5Stars).performClick();
		assertEquals("market://details?id=com.tornerix.moveapps", shadowOf(home).getNextStartedActivity().getDataString());
	}
}
