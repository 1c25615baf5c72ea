/*
 * Robolectric tests of the AppManager screen hosted in HomeActivity, over four sample apps: Alpha
 * Notes, Beta Radio, Gamma Settings and Manage Apps. Each test drives menu items, dialogs, search
 * and row gestures, then calls SampleApps.settle so background work finishes before asserting.
 * State shared across steps includes the static AppManager.activatedMultiSelect flag, default
 * shared preferences and the backup folder on external storage.
 */
package com.tornerix.moveapps;

import static com.tornerix.moveapps.SampleApps.names;
import static com.tornerix.moveapps.SampleApps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
	private ActivityController<HomeActivity> controller;
	private HomeActivity activity;
	private AppManager screen;
	private RecyclerView list;

	@Before
	public void open() {
		// Index 0 lands AppManager in R.id.content_frame, as the cast below relies on.
		controller = SampleApps.home(0);
		activity = controller.get();
		screen = (AppManager) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		list = (RecyclerView) activity.findViewById(R.id.listView);
	}

	@After
	public void drain() {
		SampleApps.settle(); // lets this test's worker threads end before the next test
	}

	/**
	 * This is the installed APK's byte length, used to check that a backup copy has the same size.
	 */
	private long apkLength(String pkg) throws Exception {
		return new File(activity.getPackageManager().getApplicationInfo(pkg, 0).sourceDir).length();
	}

	/**
	 * Backups are expected at <external storage>/ManageApps-Backup/<package>.apk.
	 */
	private File backup(String pkg) {
		return new File(Environment.getExternalStorageDirectory(), "ManageApps-Backup/" + pkg + ".apk");
	}

	@Test
	public void listShowsEveryLaunchableAppWithItsRealSize() {
		// The default order is name A-Z.
		assertEquals(Arrays.asList("Alpha Notes", "Beta Radio", "Gamma Settings", "Manage Apps"), names(list));
		// The 4.5KB checked below is 4600 bytes / 1024 ≈ 4.49, shown to one decimal.
		View alpha = row(list, "Alpha Notes");
		assertEquals("com.example.movable", SampleApps.text(alpha, R.id.packageName));
		assertEquals("Ver: 1.3000", SampleApps.text(alpha, R.id.version));
		// code 3000 + data 100 + cache 1500 from getPackageSizeInfo
		assertEquals("4.5KB", SampleApps.text(alpha, R.id.size));
	}

	@Test
	public void sizesStayWithTheirAppsWhenResortedBeforeTheyArrive() throws Exception {
		// Reloads while size results are held back, so the resort below happens before the sizes
		// arrive, and each size must still land on its own app.
		SampleApps.reloadHoldingSizes(() -> AppManager.CallRefreshBroadcast(activity));
		shadowOf(activity).clickMenuItem(R.id.action_sortBy);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // name Z-A
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Manage Apps", "Gamma Settings", "Beta Radio", "Alpha Notes"), names(list));
		assertEquals("4.5KB", SampleApps.text(row(list, "Alpha Notes"), R.id.size));
		assertEquals("1.6KB", SampleApps.text(row(list, "Gamma Settings"), R.id.size));
	}

	@Test
	public void sortDialogOrdersByTheChoiceAndKeepsIt() {
		shadowOf(activity).clickMenuItem(R.id.action_sortBy);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The sort dialog offers six orders.
		assertEquals(6, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(3); // size, largest first
		SampleApps.settle(activity);
		// Largest first gives the same order here, so Alpha Notes is the largest app.
		assertEquals(Arrays.asList("Alpha Notes", "Beta Radio", "Gamma Settings", "Manage Apps"), names(list));
		shadowOf(activity).clickMenuItem(R.id.action_sortBy);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // name Z-A
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Manage Apps", "Gamma Settings", "Beta Radio", "Alpha Notes"), names(list));
		// The last choice, index 1, is saved under "sorting" so the order is kept.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sorting", 0));
	}

	@Test
	public void searchFiltersByNameAndClosingBringsAllBack() {
		// The search field is opened before a query is set; matching ignores case, so "BETA" finds
		// Beta Radio.
		screen.searchView.setIconified(false);
		screen.searchView.setQuery("BETA", false);
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Beta Radio"), names(list));
		screen.searchView.setQuery("zzz", false);
		SampleApps.settle(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
		// Clearing the query and collapsing the field must restore all four apps.
		screen.searchView.setQuery("", false);
		screen.searchView.setIconified(true);
		SampleApps.settle(activity);
		assertEquals(4, names(list).size());
	}

	@Test
	public void rowTapOpensAppInfoAndPopupBacksUpTheApk() throws Exception {
		SampleApps.tap(row(list, "Beta Radio"));
		Intent details = shadowOf(activity).getNextStartedActivity();
		// A row tap opens the system app-details screen with a package: URI.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.onsd", details.getDataString());

		screen.adapter.removeData(0); // rows below move up without being bound again
		SampleApps.settle(activity);
		SampleApps.tap(row(list, "Gamma Settings"));
		// The moved-up row must open its own app, not the app that was at that position before.
		assertEquals("package:com.example.system", shadowOf(activity).getNextStartedActivity().getDataString());
		// The refresh restores the removed row before the popup checks.
		AppManager.CallRefreshBroadcast(activity);
		SampleApps.settle(activity);

		// The popup's Back up copies the APK in full, so the lengths match and a completion toast
		// shows.
		SampleApps.popup(row(list, "Alpha Notes"), "Back up");
		assertEquals(apkLength("com.example.movable"), backup("com.example.movable").length());
		assertEquals(activity.getString(R.string.backup_completed), ShadowToast.getTextOfLatestToast());
		SampleApps.popup(row(list, "Alpha Notes"), "Uninstall");
		assertEquals("package:com.example.movable", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void multiSelectBacksUpExactlyTheSelectedAppsAfterSearchAndResort() throws Exception {
		// Gamma is checked before the search and Alpha during it; after the query is cleared both
		// must still be selected, and Beta must not be.
		SampleApps.longPress(row(list, "Gamma Settings"));
		assertTrue(AppManager.activatedMultiSelect);
		screen.searchView.setIconified(false);
		screen.searchView.setQuery("alpha", false);
		SampleApps.settle(activity);
		SampleApps.tap(row(list, "Alpha Notes"));
		screen.searchView.setQuery("", false);
		SampleApps.settle(activity);
		shadowOf(activity).clickMenuItem(R.id.appBackup);
		SampleApps.settle(activity);
		assertTrue(backup("com.example.movable").exists());
		assertTrue(backup("com.example.system").exists());
		assertFalse(backup("com.example.onsd").exists());
		assertEquals(apkLength("com.example.movable"), backup("com.example.movable").length());
		// A completed backup stores a positive LAST_BACKUP value.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong(AppsBackup.LAST_BACKUP, 0) > 0);
		// Multi-select ends once the backup finishes.
		assertFalse(AppManager.activatedMultiSelect);
	}

	@Test
	public void multiSelectUninstallPromptsOncePerAppInTurn() {
		SampleApps.longPress(row(list, "Alpha Notes"));
		SampleApps.tap(row(list, "Beta Radio"));
		// Only the first uninstall prompt starts here; each pause and resume, as on return from
		// the system prompt, starts the next one.
		shadowOf(activity).clickMenuItem(R.id.uninstall);
		Intent first = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, first.getAction());
		controller.pause().resume();
		Intent second = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, second.getAction());
		// Order is not fixed, so the test checks only that both packages come up, each once.
		assertTrue(Arrays.asList("package:com.example.movable", "package:com.example.onsd").containsAll(
				Arrays.asList(first.getDataString(), second.getDataString())));
		assertFalse(first.getDataString().equals(second.getDataString()));
		controller.pause().resume();
		// After both apps, a further resume starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareNeedsASelectionAndSendsTheStoreLinks() {
		// With nothing selected, share shows a toast instead of sending.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals(activity.getString(R.string.no_app_selected), ShadowToast.getTextOfLatestToast());
		SampleApps.longPress(row(list, "Beta Radio"));
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The body numbers each app with its store link, followed by two blank lines and a dash
		// before the via_manageapps text.
		assertEquals("1. Beta Radio (https://play.google.com/store/apps/details?id=com.example.onsd)\n\n\n-"
				+ activity.getString(R.string.via_manageapps), send.getStringExtra(Intent.EXTRA_TEXT));
		// Back leaves multi-select without closing the activity.
		activity.onBackPressed();
		assertFalse(AppManager.activatedMultiSelect);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void clearCacheShowsTheTotalAndYesFreesStorageThenReloads() {
		shadowOf(activity).clickMenuItem(R.id.action_clearCache);
		// The cache prompt is a plain Dialog, so the test reads it through the root view of
		// R.id.cacheInfo; 1500 + 1000 + 500 = 3000 bytes, and 3000 / 1024 ≈ 2.93 is shown as
		// 2.9KB.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// caches of 1500 + 1000 + 500 bytes
		assertEquals(String.format(activity.getString(R.string.known_cache_notf), "2.9KB"),
				SampleApps.text(dialog.findViewById(R.id.cacheInfo).getRootView(), R.id.cacheInfo));
		dialog.findViewById(R.id.no).performClick(); // on API 14+ the "no" view carries Yes
		AppManager.CallRefreshBroadcast(activity); // what the system sends once storage is freed
		SampleApps.settle(activity);
		assertEquals(activity.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshBroadcastReloadsTheList() {
		// A fifth app is installed after the list loaded, so it appears only through the refresh.
		SampleApps.install("com.example.delta", "Delta Maps", 0, 0, 500, true);
		AppManager.CallRefreshBroadcast(activity);
		SampleApps.settle(activity);
		assertTrue(names(list).contains("Delta Maps"));
		shadowOf(activity).clickMenuItem(R.id.action_openBkpFolder);
		Intent open = shadowOf(activity).getNextStartedActivity();
		// Opening the backup folder sends an intent typed "resource/folder".
		assertEquals("resource/folder", open.getType());
	}
}
