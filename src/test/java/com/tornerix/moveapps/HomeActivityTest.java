package com.tornerix.moveapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() {
		SampleApps.installDefaults();
	}

	@Test
	public void launcherIntentOpensHomeWithDrawerAndAppManagerList() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launch);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
		HomeActivity activity = controller.get();
		SampleApps.settle();

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(12, drawer.getAdapter().getCount());
		assertTrue(((TextView) activity.findViewById(R.id.nav_free_memory)).getText().toString().startsWith("Free"));
		assertEquals("Apps Manager", activity.getSupportActionBar().getTitle());

		RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
		// the three samples and this app itself
		assertEquals(4, list.getAdapter().getItemCount());
	}
}
