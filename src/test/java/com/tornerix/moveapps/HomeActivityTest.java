/*
 * Exercises HomeActivity as the launcher opens it: the first-run what's-new dialog, the drawer
 * with its free-storage label, the default app list, and what each drawer row does. Drawer rows 0
 * to 5 replace the fragment in content_frame, rows 7 and 8 start activities, row 9 opens a store
 * link and rows 10 and 11 show dialogs. From the first screen, back must be pressed twice before
 * the activity finishes.
 */
package com.tornerix.moveapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() {
		SampleApps.installDefaults();
	}

	@Test
	public void launcherIntentOpensHomeWithDrawerAndAppManagerList() {
		Locale.setDefault(Locale.GERMANY); // a comma for the decimal point
		// The label prints one decimal, so these 6.25 GB appear as 6.2 GB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4 * 1024 * 1024, 1600 * 1024, 1600 * 1024); // 6.25 GB free
		// getLaunchIntentForPackage returns null when the package has no launcher activity, which
		// the next assertion catches.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launch);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
		HomeActivity activity = controller.get();
		SampleApps.settle();

		// a version's first run shows what's new
		boolean whatsNew = false;
		// Every dialog shown so far is checked, not only the latest one.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			whatsNew |= dialog.findViewById(R.id.wvWhatsNew) != null;
		}
		assertTrue(whatsNew);
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Twelve rows, matching the indices up to 11 used in the next test.
		assertEquals(12, drawer.getAdapter().getCount());
		assertEquals("Free: 6.2 GB", ((TextView) activity.findViewById(R.id.nav_free_memory)).getText().toString());
		assertEquals("Apps Manager", activity.getSupportActionBar().getTitle());

		RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
		// the three samples and this app itself
		assertEquals(4, list.getAdapter().getItemCount());
	}

	@Test
	public void everyDrawerRowDoesItsJobAndBackTwiceLeaves() {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SampleApps.settle();
		ShadowActivity shadow = shadowOf(activity);
		// Screens in drawer order for rows 0 to 5; row 6 is not exercised.
		Class<?>[] screens = { AppManager.class, MoveApps.class, AppsBackup.class, DisableApps.class, Uninstaller.class, AppsByUsage.class };
		for (int row = 0; row < screens.length; row++) {
			activity.selectItem(row);
			SampleApps.settle();
			assertEquals(screens[row], activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
			// Apps by Usage shows its spinner in place of the title
			assertEquals(row == 5 ? "" : activity.mTitles[row], activity.getSupportActionBar().getTitle());
		}
		// The spinner that Apps by Usage shows is still visible after its row was chosen.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner).getVisibility());
		// Rows 7 and 8 start activities by class, row 9 opens the store page of the pro version,
		// and rows 10 and 11 show the feedback and help dialogs.
		activity.selectItem(7);
		assertEquals(MoreApps.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		activity.selectItem(8);
		assertEquals(AppSettings.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		activity.selectItem(9);
		assertEquals("market://details?id=com.tornerix.moveappspro", shadow.getNextStartedActivity().getDataString());
		activity.selectItem(10);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rate5Stars));
		activity.selectItem(11);
		assertEquals("Help", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.abtTitle)).getText().toString());

		// Back is checked from the first screen: one press does not finish the activity, the
		// second does.
		activity.selectItem(0);
		SampleApps.settle(activity);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
