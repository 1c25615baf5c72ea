package com.tornerix.moveapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
	}

	@After
	public void drain() {
		SampleApps.settle();
	}

	@Test
	public void startsOnMoveAppsWithItsDrawerRowsDoingWhatTheySay() {
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MoveAppsFrag);
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(10, drawer.getAdapter().getCount());
		assertEquals("Disable Bloatware", drawer.getAdapter().getItem(1));
		activity.selectItem(1);
		SampleApps.settle(activity);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DisableBloatware);
		activity.selectItem(2);
		SampleApps.settle(activity);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppsBackup);
		activity.selectItem(6);
		assertEquals("market://details?id=com.tornerix.moveappspro", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.selectItem(8);
		assertEquals(AppSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
