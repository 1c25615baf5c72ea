/*
 * Checks the screen for enabling and disabling system apps, opened through HomeActivity at drawer
 * row 3 with two more system apps installed: Hotel Browser, enabled, and India Mail, disabled. Tab
 * 0 lists enabled system apps and tab 1 disabled ones. Every state change goes through App info,
 * and after the activity pauses and resumes the lists show the new states.
 */
package com.tornerix.moveapps;

import static com.tornerix.moveapps.SampleApps.names;
import static com.tornerix.moveapps.SampleApps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DisableAppsTest {
	private ActivityController<HomeActivity> controller;
	private HomeActivity activity;
	private DisableApps screen;
	private ViewPager pager;

	@Before
	public void open() {
		SampleApps.install("com.example.browser", "Hotel Browser", ApplicationInfo.FLAG_SYSTEM, PackageInfo.INSTALL_LOCATION_AUTO, 4000, false);
		SampleApps.install("com.example.mail", "India Mail", ApplicationInfo.FLAG_SYSTEM | SampleApps.DISABLED, PackageInfo.INSTALL_LOCATION_AUTO, 600, false);
		controller = SampleApps.home(3);
		activity = controller.get();
		screen = (DisableApps) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		pager = (ViewPager) activity.findViewById(R.id.pagerDisableApps);
	}

	@After
	public void drain() {
		SampleApps.settle();
	}

	/**
	 * Pages are found by the tag the support FragmentPagerAdapter gives them, "android:switcher:"
	 * plus the pager id and position; a page not created yet yields null and a
	 * NullPointerException here.
	 */
	private RecyclerView tab(int position) {
		return ((DisableAppsFragment) screen.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position)).listView;
	}

	@Test
	public void enabledAndDisabledSystemAppsWithTheirRealSizes() {
		// Before any sort is chosen the enabled tab is in ascending name order.
		assertEquals(Arrays.asList("Gamma Settings", "Hotel Browser"), names(tab(0)));
		// 6100 bytes / 1024 = 5.96, rounded to 6KB on the row.
		assertEquals("6KB", SampleApps.text(row(tab(0), "Hotel Browser"), R.id.size)); // 4000 + 100 + 2000 bytes
		SampleApps.selectTab(activity, 1);
		assertEquals(Arrays.asList("India Mail"), names(tab(1)));
	}

	@Test
	public void tappingAnAppOpensAppInfoAndItsStateChangeMovesItAcrossTabs() {
		SampleApps.tap(row(tab(0), "Hotel Browser"));
		// The tap starts App info for the package and sets the floating overlay flag.
		assertEquals("package:com.example.browser", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(HomeActivity.floating_view_visible);
		// After the pause and resume that returning from App info produces, Hotel Browser has
		// moved from tab 0 to tab 1.
		activity.getPackageManager().setApplicationEnabledSetting("com.example.browser",
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // what the user does in App info
		controller.pause().resume();
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Gamma Settings"), names(tab(0)));
		assertEquals(Arrays.asList("Hotel Browser", "India Mail"), names(tab(1)));
	}

	@Test
	public void multiSelectDisablesExactlyTheSelectedAppsInTurn() {
		shadowOf(activity).clickMenuItem(R.id.action_sortBy);
		// Sorting Z-A moves Gamma Settings to the second row, so the long press and the disable
		// that follows must act on the app in that row, not on position 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // name Z-A
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Hotel Browser", "Gamma Settings"), names(tab(0)));
		SampleApps.longPress(row(tab(0), "Gamma Settings"));
		shadowOf(activity).clickMenuItem(R.id.action_disable);
		// Only one app was selected, so the resume starts no further App info and multi-select has
		// ended.
		assertEquals("package:com.example.system", shadowOf(activity).getNextStartedActivity().getDataString());
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(DisableApps.activatedMultiSelect);
	}

	@Test
	public void popupEnablesADisabledAppAndSearchFiltersBothTabs() {
		SampleApps.selectTab(activity, 1);
		// popup opens the row's menu and picks Enable, which starts App info for the disabled app.
		SampleApps.popup(row(tab(1), "India Mail"), "Enable");
		assertEquals("package:com.example.mail", shadowOf(activity).getNextStartedActivity().getDataString());
		controller.pause().resume();
		SampleApps.settle(activity);
		screen.searchView.setIconified(false);
		// The query filters both tabs at once: tab 1 keeps India Mail, and tab 0, where no enabled
		// app matches, ends up empty.
		screen.searchView.setQuery("mail", false);
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("India Mail"), names(tab(1)));
		assertEquals(0, tab(0).getAdapter().getItemCount());
	}
}
