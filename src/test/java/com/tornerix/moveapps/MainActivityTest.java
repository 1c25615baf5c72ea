/*
 * Covers MainActivity, whose drawer opens Move Apps first and also leads to Disable Bloatware,
 * Apps Backup, the store, settings, feedback, help and about. Tests reach pager pages through the
 * tab helper, which selects a page before looking it up. They check the effect of a tap, long
 * press, menu item or back press through the fragments' fields and static flags for action modes,
 * multi-select and search. App info launches are read from the shadow's started-activity queue,
 * and pause followed by resume plays the return from App info, which lets a queued move or disable
 * go on to the next app.
 */
package com.tornerix.moveapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void open() {
		SampleApps.freshProcess();
		SampleApps.installDefaults();
		controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		activity = controller.get();
		SampleApps.settle(activity);
		shadowOf(activity).clickMenuItem(android.R.id.home); // closes the drawer the first run opens
		SampleApps.settle(activity);
	}

	@After
	public void drain() {
		SampleApps.settle();
	}

	@Test
	public void startsOnMoveAppsWithItsDrawerRowsDoingWhatTheySay() {
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MoveAppsFrag);
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Ten rows; this test uses 1, 2, 6 and 8, and drawerFeedbackHelpPublisherAndAbout covers
		// 4, 5, 7 and 9.
		assertEquals(10, drawer.getAdapter().getCount());
		assertEquals("Disable Bloatware", drawer.getAdapter().getItem(1));
		activity.selectItem(1);
		SampleApps.settle(activity);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DisableBloatware);
		activity.selectItem(2);
		SampleApps.settle(activity);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppsBackup);
		// Rows 6 and 8 start activities, whose intents are read from the started-activity queue.
		activity.selectItem(6);
		assertEquals("market://details?id=com.tornerix.moveappspro", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.selectItem(8);
		assertEquals(AppSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Shows the tab at the given position of the screen's pager and returns its page. */
	private <T> T tab(int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Selecting the page makes the pager create it, and settle runs before the tag lookup so
		// that the page exists when it is looked up.
		pager.setCurrentItem(position);
		SampleApps.settle(activity);
		// T is inferred from the caller's assignment, so asking for the wrong page type fails with
		// a ClassCastException at the caller.
		@SuppressWarnings("unchecked")
		T page = (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
		return page;
	}

	private void click(ListView list, int position) {
		// getChildAt counts only the rows laid out, so position matches the adapter position only
		// while the list is scrolled to the top; the position is also passed as the id.
		list.performItemClick(list.getChildAt(position), position, position);
		SampleApps.settle(activity);
	}

	@Test
	public void moveAppsTabsListTheirAppsAndATapOpensAppInfo() {
		MoveAppsMovable movable = tab(1);
		// One movable app, Alpha Notes, and the count label agrees with it.
		assertEquals(1, movable.listviewAdapter.getCount());
		assertEquals("Alpha Notes", movable.listviewAdapter.getItem(0).appname);
		assertEquals("1", ((TextView) activity.findViewById(R.id.appCount)).getText().toString());
		click(movable.listview, 0);
		assertEquals("package:com.example.movable", shadowOf(activity).getNextStartedActivity().getDataString());

		tab(2);
		tab(3); // the pager lets All and Movable go; coming back gives them their kept views
		MoveAppsAll all = tab(0);
		// The All tab lists the three samples and this app itself, 4 rows.
		assertEquals(4, all.listview.getCount());
		assertTrue(all.listview.isShown());
		assertTrue(((MoveAppsMovable) tab(1)).listview.isShown());
		// The reference fetched before the tab switches still reports one row.
		assertEquals(1, movable.listview.getCount());
	}

	@Test
	public void moveAppsMultiSelectSharesTheSelectedApps() {
		// The Phone tab is tab 3, and its first row is Gamma Settings.
		MoveAppsPhone phone = tab(3);
		assertEquals("Gamma Settings", phone.listviewAdapter.getItem(0).appname);
		// The long-click listener is called directly; it starts the action mode that MoveAppsPhone
		// keeps in a static field.
		phone.listview.getOnItemLongClickListener().onItemLongClick(phone.listview, phone.listview.getChildAt(0), 0, 0);
		assertTrue(MoveAppsPhone.mActionMode != null);
		MoveAppsPhone.mActionMode.getMenu().performIdentifierAction(R.id.shareApps, 0);
		// Sharing starts a chooser; the send intent it wraps sits in EXTRA_INTENT, and its text
		// names the selected app.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Gamma Settings"));
	}

	@Test
	public void disableBloatwareTapOpensAppInfoWithTheOverlay() {
		activity.selectItem(1);
		SampleApps.settle(activity);
		DisableBloatware.FragmentSection enabled = tab(0);
		// Before any extra system app is installed, the enabled section holds only the app of
		// com.example.system, and tapping it sets the overlay flag.
		assertEquals(1, enabled.listview.getAdapter().getCount());
		click(enabled.listview, 0);
		assertEquals("package:com.example.system", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(MainActivity.floating_view_visible);
	}

	@Test
	public void backEndsTheSelectionThenTheSearchThenLeaves() {
		activity.selectItem(2);
		SampleApps.settle(activity);
		AppsBackup backup = (AppsBackup) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		RecyclerView installed = ((AppsBackupFragment) backup.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + activity.findViewById(R.id.pagerAppsBackup).getId() + ":0")).listView;
		// Selection comes first and search second, so each back press below can be seen undoing
		// one of them in reverse order.
		SampleApps.longPress(SampleApps.row(installed, "Alpha Notes"));
		backup.searchView.setIconified(false);
		backup.searchView.setQuery("a", false);
		SampleApps.settle(activity);
		// The first press ends only the multi-select and leaves the search open, the second closes
		// the search, and only the third finishes the activity.
		activity.onBackPressed();
		assertFalse(AppsBackup.activatedMultiSelect);
		assertTrue(AppsBackup.searchActive);
		activity.onBackPressed();
		assertFalse(AppsBackup.searchActive);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moveAllOpensEachMovableAppInTurn() {
		// A second movable app, so moving all has two apps to walk through.
		SampleApps.install("com.example.second", "Kilo Maps", 0, PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL, 700, true);
		// The refresh broadcast makes the screen reload and list Kilo Maps.
		MoveAppsFrag.CallRefreshBroadcast(activity);
		SampleApps.settle(activity);
		tab(1);
		shadowOf(activity).clickMenuItem(R.id.action_moveall);
		// Only the first App info starts at once; each resume starts the next, Alpha Notes then
		// Kilo Maps, and a resume after the last starts nothing.
		Intent first = shadowOf(activity).getNextStartedActivity();
		controller.pause().resume();
		Intent second = shadowOf(activity).getNextStartedActivity();
		assertEquals(Arrays.asList("package:com.example.movable", "package:com.example.second"),
				Arrays.asList(first.getDataString(), second.getDataString()));
		controller.pause().resume();
		SampleApps.settle(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());

	}

	@Test
	public void refreshSortSearchAndTheStorageBar() {
		MoveAppsFrag moveApps = (MoveAppsFrag) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(((TextView) activity.findViewById(R.id.phoneMem)).getText().length() > 0);
		// Kilo Games is by far the largest app, so a sort by size must put it first.
		SampleApps.install("com.example.games", "Kilo Games", 0, PackageInfo.INSTALL_LOCATION_AUTO, 2000000000, true); // 3 GB in all
		// Ignoring a different package leaves Alpha Notes unignored, as the assertion after the
		// refresh checks.
		MoveAppsFrag.addToIgnoreList("com.example.movable.pro", activity); // another app than Alpha Notes
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		SampleApps.settle(activity);
		assertEquals(activity.getString(R.string.refreshed), ShadowToast.getTextOfLatestToast());
		MoveAppsAll all = tab(0);
		// After the refresh, the All tab starts with Alpha Notes in the order shown before any
		// sort is chosen.
		assertEquals("Alpha Notes", all.listviewAdapter.getItem(0).appname);
		assertFalse(all.listviewAdapter.getItem(0).ignored);
		shadowOf(activity).clickMenuItem(R.id.action_sortBy);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // size, largest first
		SampleApps.settle(activity);
		assertEquals("Kilo Games", all.listviewAdapter.getItem(0).appname);
		shadowOf(activity).clickMenuItem(R.id.action_sortBy);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // name Z-A
		SampleApps.settle(activity);
		// Z-A puts Manage Apps, this app itself, ahead of every sample name.
		assertEquals("Manage Apps", all.listviewAdapter.getItem(0).appname);
		moveApps.searchView.setIconified(false);
		// Only Beta Radio matches "radio", so one row remains in the All tab.
		moveApps.searchView.setQuery("radio", false);
		SampleApps.settle(activity);
		assertEquals(1, all.listviewAdapter.getCount());
		// Clear Cache opens a dialog whose cacheInfo text is filled in.
		shadowOf(activity).clickMenuItem(R.id.action_clearCache);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.cacheInfo)).getText().length() > 0);
	}

	@Test
	public void disableBloatwareMultiSelectActionModeOpensEachSelectedApp() {
		SampleApps.install("com.example.browser", "Hotel Browser", ApplicationInfo.FLAG_SYSTEM, PackageInfo.INSTALL_LOCATION_AUTO, 4000, false);
		activity.selectItem(1);
		SampleApps.settle(activity);
		DisableBloatware.FragmentSection enabled = tab(0);
		// Hotel Browser joins Gamma Settings in the enabled section.
		assertEquals(2, enabled.listview.getAdapter().getCount());
		// Checking an item in modal choice mode starts the action mode, which the page exposes as
		// pubActionMode.
		enabled.listview.setItemChecked(0, true); // what a long press does in this list's modal choice mode
		android.view.ActionMode mode = enabled.pubActionMode;
		// Select all covers both rows before the disable action.
		mode.getMenu().performIdentifierAction(R.id.selectAll, 0);
		mode.getMenu().performIdentifierAction(R.id.disableEnable, 0);
		Intent first = shadowOf(activity).getNextStartedActivity();
		controller.pause().resume();
		Intent second = shadowOf(activity).getNextStartedActivity();
		// Only the set of packages is checked; the order of the two App info launches is not
		// asserted.
		assertTrue(Arrays.asList(first.getDataString(), second.getDataString())
				.containsAll(Arrays.asList("package:com.example.browser", "package:com.example.system")));
	}

	@Test
	public void drawerFeedbackHelpPublisherAndAbout() {
		// Row 4 shows feedback, row 5 help, row 7 a store search for the publisher, and row 9 an
		// about dialog starting with the version.
		activity.selectItem(4);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rate5Stars) != null);
		activity.selectItem(5);
		assertEquals("Help", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.abtTitle)).getText().toString());
		activity.selectItem(7);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
		activity.selectItem(9);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version "));
	}
}
