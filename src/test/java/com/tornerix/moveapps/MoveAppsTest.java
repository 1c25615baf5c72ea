/*
 * Covers the Move Apps screen of HomeActivity, opened at drawer row 1 with one more app, Echo
 * Alarm, that requests the boot-completed permission. Tab 0 lists movable apps still on the phone,
 * tab 1 apps on the SD card and tab 2 apps that can only stay on the phone. Moving goes through
 * App info, with a warning first for apps that request the boot permission, and several selected
 * apps are moved one per resume. The tests also cover the ignore list, search across tabs, and the
 * notification NewAppReceiver posts for a newly installed movable app.
 */
package com.tornerix.moveapps;

import static com.tornerix.moveapps.SampleApps.names;
import static com.tornerix.moveapps.SampleApps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoveAppsTest {
	/**
	 * Apps installed with this permission get the boot warning before their move.
	 */
	private static final String BOOT = "android.permission.RECEIVE_BOOT_COMPLETED";
	private ActivityController<HomeActivity> controller;
	private HomeActivity activity;
	private MoveApps screen;
	private ViewPager pager;

	@Before
	public void open() {
		SampleApps.install("com.example.boot", "Echo Alarm", 0, PackageInfo.INSTALL_LOCATION_AUTO, 800, true, BOOT);
		controller = SampleApps.home(1);
		activity = controller.get();
		screen = (MoveApps) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		pager = (ViewPager) activity.findViewById(R.id.pagerMoveApps);
	}

	@After
	public void drain() {
		SampleApps.settle();
	}

	/**
	 * Finds a page by the support pager adapter's tag; a page not created yet gives a
	 * NullPointerException.
	 */
	private RecyclerView tab(int position) {
		MoveAppsFragment page = (MoveAppsFragment) screen.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
		return page.listView;
	}

	@Test
	public void tabsSplitMovableOnSdAndPhoneOnly() {
		// The first open shows a dialog titled with the move-apps reminder text.
		assertEquals(activity.getString(R.string.notf_move_apps),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("Alpha Notes", "Echo Alarm"), names(tab(0)));
		SampleApps.selectTab(activity, 1);
		// Selecting a tab also updates the static currentTab.
		assertEquals(1, MoveApps.currentTab);
		assertEquals(Arrays.asList("Beta Radio"), names(tab(1)));
		SampleApps.selectTab(activity, 2);
		assertEquals(Arrays.asList("Gamma Settings", "Manage Apps"), names(tab(2)));
	}

	@Test
	public void sizesStayWithTheirAppsWhenResortedBeforeTheyArrive() throws Exception {
		// reloadHoldingSizes runs the refresh while holding back the app sizes, so the Z-A sort
		// below happens before they arrive.
		SampleApps.reloadHoldingSizes(() -> MoveApps.CallRefreshBroadcast(activity));
		shadowOf(activity).clickMenuItem(R.id.action_sortBy);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // name Z-A
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Echo Alarm", "Alpha Notes"), names(tab(0)));
		// Alpha Notes, now the second row, still shows its own 4.5KB, so late sizes reach their
		// apps and not the rows those apps held when the sizes were requested.
		assertEquals("4.5KB", SampleApps.text(row(tab(0), "Alpha Notes"), R.id.size));
	}

	@Test
	public void movingABootAppWarnsFirstThenOpensAppInfoWithTheOverlay() {
		// Echo Alarm requests the boot permission, so its tap shows the warning instead of opening
		// App info.
		SampleApps.tap(row(tab(0), "Echo Alarm"));
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) warning.findViewById(R.id.warningInfo)).getText().toString()
				.startsWith(activity.getString(R.string.warning_onboot)));
		warning.findViewById(R.id.no).performClick(); // on API 14+ the "no" view carries Yes
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals("package:com.example.boot", details.getDataString());
		assertTrue(HomeActivity.floating_view_visible);
		controller.pause().resume(); // back from App info: the overlay goes
		assertFalse(HomeActivity.floating_view_visible);

		// Alpha Notes has no boot permission, so its tap opens App info with no warning.
		SampleApps.tap(row(tab(0), "Alpha Notes"));
		assertEquals("package:com.example.movable", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void ignoreListTakesAnAppOutOfMovableWhenHidden() {
		// With hideIgnored on, an ignored app must leave the Movable tab.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("hideIgnored", true).commit();
		// popup picks "Add to ignore list" from the row's menu.
		SampleApps.popup(row(tab(0), "Alpha Notes"), "Add to ignore list");
		SampleApps.settle(activity);
		assertTrue(MoveApps.checkInIgnoreList("com.example.movable", activity));
		assertEquals(Arrays.asList("Echo Alarm"), names(tab(0)));
		MoveApps.removeFromIgnoreList("com.example.movable", activity);
		// After removal, the refresh broadcast reloads the list, which brings Alpha Notes back.
		MoveApps.CallRefreshBroadcast(activity);
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Alpha Notes", "Echo Alarm"), names(tab(0)));
	}

	@Test
	public void multiSelectMovesExactlyTheSelectedAppsOneAfterAnother() {
		// The long press starts multi-select with Echo Alarm; the resort in between checks that
		// the selection follows the app, and a plain tap on Alpha Notes then adds it.
		SampleApps.longPress(row(tab(0), "Echo Alarm"));
		shadowOf(activity).clickMenuItem(R.id.action_sortBy);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // name Z-A
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Echo Alarm", "Alpha Notes"), names(tab(0)));
		SampleApps.tap(row(tab(0), "Alpha Notes"));
		// Moving starts with Echo Alarm, whose boot warning must be accepted; each resume opens
		// the next App info, and a third resume finds nothing left and multi-select off.
		shadowOf(activity).clickMenuItem(R.id.action_move2sd);
		ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick(); // Echo Alarm's warning: Yes
		Intent first = shadowOf(activity).getNextStartedActivity();
		controller.pause().resume();
		Intent second = shadowOf(activity).getNextStartedActivity();
		assertEquals(Arrays.asList("package:com.example.boot", "package:com.example.movable"),
				Arrays.asList(first.getDataString(), second.getDataString()));
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(MoveApps.activatedMultiSelect);
	}

	@Test
	public void searchFiltersEveryTab() {
		screen.searchView.setIconified(false);
		screen.searchView.setQuery("radio", false);
		SampleApps.settle(activity);
		// Tab 0 has no match for "radio", so its empty view shows, while tab 1 keeps Beta Radio.
		assertEquals(View.VISIBLE, ((View) tab(0).getParent()).findViewById(R.id.empty_view).getVisibility());
		assertEquals(Arrays.asList("Beta Radio"), names(tab(1)));
		SampleApps.selectTab(activity, 1); // a tab switch clears the search
		assertEquals("", screen.searchView.getQuery().toString());
		// Once the query is cleared, tab 0 lists both movable apps again.
		assertEquals(Arrays.asList("Alpha Notes", "Echo Alarm"), names(tab(0)));
	}

	@Test
	public void newMovableAppNotifiesAndItsTapOpensTheWarningOrAppInfo() {
		// Foxtrot Chat is movable and requests the boot permission.
		SampleApps.install("com.example.fresh", "Foxtrot Chat", 0, PackageInfo.INSTALL_LOCATION_AUTO, 900, true, BOOT);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh"));
		// The receiver is called directly with the package-added broadcast that an install sends.
		new NewAppReceiver().onReceive(activity, added);
		NotificationManager manager = (NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// The notification opens MoveAppWarning rather than App info.
		assertEquals(MoveAppWarning.class.getName(), open.getComponent().getClassName());

		MoveAppWarning warning = Robolectric.buildActivity(MoveAppWarning.class, open).setup().get();
		assertTrue(((TextView) warning.findViewById(R.id.warningInfo)).getText().toString().contains("Foxtrot Chat"));
		// Here too the "no" view carries Yes; it starts App info for the new app and finishes the
		// warning.
		warning.findViewById(R.id.no).performClick(); // Yes
		assertEquals("package:com.example.fresh", shadowOf(warning).getNextStartedActivity().getDataString());
		assertTrue(warning.isFinishing());

		// Once the app is ignored, the same broadcast posts nothing; cancelAll first removes the
		// earlier notification so the zero count shows this.
		MoveApps.addToIgnoreList("com.example.fresh", activity);
		manager.cancelAll();
		new NewAppReceiver().onReceive(activity, added);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}
}
