/*
 * Robolectric tests of the AppsBackup screen, opened with HomeActivity's drawer index 2. Its
 * ViewPager holds an INSTALLED tab at 0 and an ARCHIVED tab at 1, each an AppsBackupFragment.
 * Tests back apps up by tap or multi-select, then check the APK files under ManageApps-Backup on
 * external storage, toasts, dialogs and what the ARCHIVED tab lists. Failure paths are covered,
 * such as unmounted storage, a missing source APK and cancelling mid-backup.
 */
package com.tornerix.moveapps;

import static com.tornerix.moveapps.SampleApps.names;
import static com.tornerix.moveapps.SampleApps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppsBackupTest {
	private ActivityController<HomeActivity> controller;
	private HomeActivity activity;
	private AppsBackup screen;
	private ViewPager pager;

	@Before
	public void open() {
		controller = SampleApps.home(2);
		activity = controller.get();
		screen = (AppsBackup) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		pager = (ViewPager) activity.findViewById(R.id.pagerAppsBackup);
	}

	@After
	public void drain() {
		SampleApps.settle();
	}

	/**
	 * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". With the
	 * default offscreen limit of one, tab 1 already exists while tab 0 is shown.
	 */
	private RecyclerView tab(int position) {
		return ((AppsBackupFragment) screen.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position)).listView;
	}

	private File backup(String pkg) {
		return new File(Environment.getExternalStorageDirectory(), "ManageApps-Backup/" + pkg + ".apk");
	}

	/**
	 * Clicks a button on the latest alert, then waits for the work it started.
	 */
	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		SampleApps.settle(activity);
	}

	@Test
	public void tappingAnInstalledAppBacksItUpAndListsItUnderArchived() throws Exception {
		backup("notes").getParentFile().mkdirs();
		// A non-APK file in the backup folder must not be listed, which is why ARCHIVED starts
		// empty.
		new FileOutputStream(new File(backup("notes").getParentFile(), "notes.txt")).close(); // no APK: not listed
		assertEquals(Arrays.asList("Alpha Notes", "Beta Radio", "Gamma Settings", "Manage Apps"), names(tab(0)));
		assertEquals(0, tab(1).getAdapter().getItemCount());
		SampleApps.tap(row(tab(0), "Beta Radio"));
		assertEquals("Do you want to backup 'Beta Radio'?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Declining the prompt must leave no file.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(backup("com.example.onsd").exists());

		SampleApps.tap(row(tab(0), "Beta Radio"));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(backup("com.example.onsd").exists());
		assertEquals(activity.getString(R.string.backup_completed), ShadowToast.getTextOfLatestToast());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong(AppsBackup.LAST_BACKUP, 0) > 0);
		SampleApps.selectTab(activity, 1);
		// After a switch to ARCHIVED, the backed-up app is listed with its package and version.
		assertEquals(Arrays.asList("Beta Radio"), names(tab(1)));
		assertEquals("com.example.onsd", SampleApps.text(row(tab(1), "Beta Radio"), R.id.packageName));
		assertEquals("Ver: 1.2000", SampleApps.text(row(tab(1), "Beta Radio"), R.id.version));
	}

	@Test
	public void unwritableStorageOrAMissingApkBacksUpNothing() throws Exception {
		// Unmounted storage must stop the backup before any copy.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SampleApps.tap(row(tab(0), "Alpha Notes"));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.backup_not_performed), ShadowToast.getTextOfLatestToast());
		assertFalse(backup("com.example.movable").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deleting the source APK makes the copy fail, and no partial backup is left.
		new File(activity.getPackageManager().getApplicationInfo("com.example.movable", 0).sourceDir).delete();
		SampleApps.tap(row(tab(0), "Alpha Notes"));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.backup_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(backup("com.example.movable").exists());
	}

	@Test
	public void multiSelectBacksUpExactlyTheSelectedAppsChosenDuringASearch() {
		// Gamma is selected before the search and Alpha within it; the backup must cover both and
		// skip Beta.
		SampleApps.longPress(row(tab(0), "Gamma Settings"));
		screen.searchView.setIconified(false);
		screen.searchView.setQuery("alpha", false);
		SampleApps.settle(activity);
		assertEquals(Arrays.asList("Alpha Notes"), names(tab(0)));
		SampleApps.tap(row(tab(0), "Alpha Notes"));
		shadowOf(activity).clickMenuItem(R.id.action_appBackup);
		SampleApps.settle(activity);
		assertTrue(backup("com.example.movable").exists());
		assertTrue(backup("com.example.system").exists());
		assertFalse(backup("com.example.onsd").exists());
	}

	@Test
	public void archivedAppsRestoreShareAndDelete() {
		SampleApps.longPress(row(tab(0), "Alpha Notes"));
		SampleApps.tap(row(tab(0), "Beta Radio"));
		shadowOf(activity).clickMenuItem(R.id.action_appBackup);
		SampleApps.settle(activity);
		SampleApps.selectTab(activity, 1);
		assertEquals(Arrays.asList("Alpha Notes", "Beta Radio"), names(tab(1)));

		// Restoring starts an install intent with the APK MIME type and the backup file's Uri.
		SampleApps.tap(row(tab(1), "Alpha Notes"));
		assertEquals("Do you want to restore 'Alpha Notes'?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(backup("com.example.movable")), install.getData());

		SampleApps.longPress(row(tab(1), "Alpha Notes"));
		SampleApps.tap(row(tab(1), "Beta Radio"));
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing two archives sends both files in one ACTION_SEND_MULTIPLE.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());

		// A new long press on Beta Radio alone selects just that archive for deletion.
		SampleApps.longPress(row(tab(1), "Beta Radio"));
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(backup("com.example.onsd").exists());
		assertTrue(backup("com.example.movable").exists());
		assertEquals(activity.getString(R.string.delete_apks_completed), ShadowToast.getTextOfLatestToast());
		// The ARCHIVED list reloads and keeps only the undeleted APK.
		assertEquals(Arrays.asList("Alpha Notes"), names(tab(1)));
	}

	@Test
	public void cancellingABackupAsksThenStops() {
		// The paused executor holds the AsyncTask's background work, so the cancel can happen
		// before any copying runs.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		SampleApps.tap(row(tab(0), "Alpha Notes"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog's negative button asks for confirmation instead of stopping at once.
		AppsBackup.prProgress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The held work runs only after the cancel was confirmed, so no backup file may appear.
		background.runAll();
		SampleApps.settle(activity);
		assertEquals(activity.getString(R.string.backup_cancelled), ShadowToast.getTextOfLatestToast());
		assertFalse(backup("com.example.movable").exists());
	}
}
