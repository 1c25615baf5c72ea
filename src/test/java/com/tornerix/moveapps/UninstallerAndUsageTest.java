/*
 * Drives two drawer screens of HomeActivity, row 4 (uninstaller) and row 5 (usage), against the
 * sample apps. Each test calls open(), which resets the screens' statics, installs the samples and
 * opens the row. The test then works through taps, menus and the main looper. drain() settles
 * after each test, so work posted by worker threads runs before the next test starts.
 */
package com.tornerix.moveapps;

import static com.tornerix.moveapps.SampleApps.names;
import static com.tornerix.moveapps.SampleApps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UninstallerAndUsageTest {
	private ActivityController<HomeActivity> controller;
	private HomeActivity activity;
	private RecyclerView list;

	/**
	 * Must run first in each test, because it sets controller, activity and list, which later
	 * steps read.
	 */
	private void open(int row) {
		controller = SampleApps.home(row);
		activity = controller.get();
		list = (RecyclerView) activity.findViewById(R.id.listView);
	}

	@After
	public void drain() {
		SampleApps.settle();
	}

	@Test
	public void uninstallerListsUserAppsAndATapPromptsTheUninstall() {
		open(4);
		// The system sample Gamma Settings is left out; the app itself, Manage Apps, is listed
		// with the two user samples.
		assertEquals(Arrays.asList("Alpha Notes", "Beta Radio", "Manage Apps"), names(list));
		SampleApps.tap(row(list, "Beta Radio"));
		Intent prompt = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, prompt.getAction());
		assertEquals("package:com.example.onsd", prompt.getDataString());
		// The popup's Back up copies the app's APK to external storage, named after its package.
		SampleApps.popup(row(list, "Alpha Notes"), "Back up");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ManageApps-Backup/com.example.movable.apk").exists());
	}

	@Test
	public void uninstallerSortsByItsOwnChoiceAndSearches() throws Exception {
		open(4);
		assertEquals(activity.getString(R.string.uninstaller),
				((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		// The refresh and wait let the reload ask for every size before the sort by size is
		// chosen.
		SampleApps.reloadHoldingSizes(() -> Uninstaller.CallRefreshBroadcast(activity));
		shadowOf(activity).clickMenuItem(R.id.action_sortBy);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // size, smallest first
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Manage Apps", "Beta Radio", "Alpha Notes"), names(list));
		// Alpha Notes has 3000 code, 100 data and 1500 cache bytes; 4600 / 1024 ≈ 4.49, shown as
		// 4.5KB.
		assertEquals("4.5KB", SampleApps.text(row(list, "Alpha Notes"), R.id.size));
		// The uninstaller keeps its sort under its own key, unisorting, while the key sorting
		// stays at 0.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("unisorting", 0));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sorting", 0));
		Uninstaller screen = (Uninstaller) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		screen.searchView.setIconified(false);
		screen.searchView.setQuery("notes", false);
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Alpha Notes"), names(list));
	}

	@Test
	public void uninstallerMultiSelectPromptsEachSelectedAppThenReloads() {
		open(4);
		shadowOf(activity).clickMenuItem(R.id.uninstall);
		// With nothing selected, the uninstall action only shows a toast.
		assertEquals(activity.getString(R.string.no_app_selected), ShadowToast.getTextOfLatestToast());
		// The long press starts multi-select with Manage Apps; the tap then adds Alpha Notes.
		SampleApps.longPress(row(list, "Manage Apps"));
		SampleApps.tap(row(list, "Alpha Notes"));
		shadowOf(activity).clickMenuItem(R.id.uninstall);
		Intent first = shadowOf(activity).getNextStartedActivity();
		// One prompt is started at a time, and each resume starts the next selected app's prompt;
		// the two are compared as a set, so the check does not rely on their order.
		controller.pause().resume();
		Intent second = shadowOf(activity).getNextStartedActivity();
		assertTrue(Arrays.asList(first.getDataString(), second.getDataString())
				.containsAll(Arrays.asList("package:com.example.movable", "package:com.tornerix.moveapps")));
		// Once both prompts are done, a resume starts nothing and multi-select ends.
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(Uninstaller.activatedMultiSelect);
	}

	@Test
	public void usageShowsDataThenSizeAndBatteryOpensTheSystemScreen() {
		PackageInfo settings = SampleApps.install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM, 0, 5000, false);
		PackageInfo platform = SampleApps.install("android", "Android System", ApplicationInfo.FLAG_SYSTEM, 0, 100, false);
		// Settings shares the platform's signature, so the usage list treats it as platform-signed
		// and leaves it out.
		settings.signatures = platform.signatures = new Signature[] { new Signature("0102") };
		ComponentName battery = new ComponentName("com.android.settings", "com.android.settings.PowerUsage");
		// A battery screen that answers ACTION_POWER_USAGE_SUMMARY lets the spinner's third item
		// start it.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(battery);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.addIntentFilterForActivity(battery, new IntentFilter(Intent.ACTION_POWER_USAGE_SUMMARY));
		open(5);
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(4, names(list).size()); // every app that is not platform-signed, system ones too
		assertFalse(names(list).contains("Settings"));
		assertTrue(SampleApps.text(list.getChildAt(0), R.id.dataRecv).startsWith(activity.getString(R.string.recv)));

		// Position 1 lists user apps only, by size, largest first.
		spinner.setSelection(1);
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Alpha Notes", "Beta Radio", "Manage Apps"), names(list)); // user apps: 4.6KB, 3.1KB, 100B

		// Position 2 only opens the system battery screen; the spinner then goes back to position
		// 1.
		spinner.setSelection(2);
		SampleApps.settle(activity);
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(1, spinner.getSelectedItemPosition());

		SampleApps.tap(row(list, "Beta Radio"));
		assertEquals("package:com.example.onsd", shadowOf(activity).getNextStartedActivity().getDataString());

		// Leaving for row 0 hides the spinner, which belongs to the usage screen.
		activity.selectItem(0);
		SampleApps.settle(activity);
		assertEquals(View.GONE, spinner.getVisibility());
	}
}
