package com.tornerix.moveapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/** Installs sample apps, each with a launcher activity and a real APK file, in Robolectric's package manager. */
public final class SampleApps {
	public static final String MOVABLE = "com.example.movable";
	public static final String ON_SD = "com.example.onsd";
	public static final String SYSTEM = "com.example.system";
	/** A flag of these samples alone: the app is installed disabled. */
	public static final int DISABLED = 1 << 30;

	private SampleApps() {
	}

	/** A movable app on internal storage, one on SD, and a system app; 16 GB of storage, 6 GB free. */
	public static void installDefaults() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4 * 1024 * 1024, 1536 * 1024, 1536 * 1024);
		putStats(RuntimeEnvironment.getApplication().getPackageName(), 0);
		install(MOVABLE, "Alpha Notes", 0, PackageInfo.INSTALL_LOCATION_AUTO, 3000, true);
		install(ON_SD, "Beta Radio", ApplicationInfo.FLAG_EXTERNAL_STORAGE, PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL, 2000, true);
		install(SYSTEM, "Gamma Settings", ApplicationInfo.FLAG_SYSTEM, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 1000, true);
	}

	/** Installs an app whose APK is real and whose package size (code) is the given number of bytes. */
	public static PackageInfo install(String pkg, String label, int flags, int installLocation, int apkBytes, boolean launchable, String... permissions) {
		Context context = RuntimeEnvironment.getApplication();
		try {
			File apk = apk(pkg, label, apkBytes);
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.versionName = "1." + apkBytes;
			info.versionCode = apkBytes;
			info.installLocation = installLocation;
			info.requestedPermissions = permissions;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			info.applicationInfo.name = label;
			info.applicationInfo.nonLocalizedLabel = label;
			info.applicationInfo.flags = flags;
			info.applicationInfo.enabled = (flags & DISABLED) == 0;
			info.applicationInfo.sourceDir = apk.getAbsolutePath();
			info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
			ShadowPackageManager spm = shadowOf(context.getPackageManager());
			spm.installPackage(info);
			putStats(pkg, apkBytes);
			if (launchable) {
				ComponentName main = new ComponentName(pkg, pkg + ".Main");
				spm.addActivityIfNotPresent(main);
				IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
				filter.addCategory(Intent.CATEGORY_LAUNCHER);
				spm.addIntentFilterForActivity(main, filter);
			}
			return info;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A real APK, made by aapt as the build makes the app's resources, that the package manager can read. */
	public static File apk(String pkg, String label, int versionCode) throws IOException {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg);
		dir.mkdirs();
		File manifest = new File(dir, "AndroidManifest.xml");
		FileOutputStream out = new FileOutputStream(manifest);
		out.write(("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
				+ "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1." + versionCode
				+ "\"><application android:label=\"" + label + "\" /></manifest>").getBytes("UTF-8"));
		out.close();
		File apk = new File(dir, pkg + ".apk");
		try {
			Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
					"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
			if (aapt.waitFor() != 0) {
				throw new IOException("aapt failed for " + pkg);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return apk;
	}

	/** What getPackageSizeInfo reports: code of the APK's length, 100 bytes of data, a cache of half the APK. */
	@SuppressWarnings("unchecked")
	private static void putStats(String pkg, int apkBytes) {
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = apkBytes;
		stats.dataSize = 100;
		stats.cacheSize = apkBytes / 2;
		try {
			Field statsMap = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
			statsMap.setAccessible(true);
			((Map<String, PackageStats>) statsMap.get(null)).put(pkg, stats);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sends a screen's refresh and waits until its reload has asked for every size; the answers wait on the main looper. */
	public static void reloadHoldingSizes(Runnable refresh) throws InterruptedException {
		refresh.run();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
	}

	/** Runs the main looper until the app's worker threads have posted their results. */
	public static void settle() {
		settle(null);
	}

	/** As settle(), drawing the activity's window each step so that its animations (the drawer's) run. */
	public static void settle(Activity activity) {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (activity != null) {
				View root = activity.getWindow().getDecorView();
				root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** HomeActivity from its start, its first run's drawer closed, on the given drawer row. */
	public static ActivityController<HomeActivity> home(int row) {
		freshProcess();
		installDefaults();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		settle(controller.get());
		controller.get().onBackPressed(); // closes the drawer that a version's first run opens
		settle(controller.get());
		if (row != 0) {
			controller.get().selectItem(row);
			settle(controller.get());
		}
		return controller;
	}

	/** The row of a RecyclerView or ListView whose app name is the given one. */
	public static View row(ViewGroup list, String appName) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.appName);
			if (name != null && appName.contentEquals(name.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + appName);
	}

	/** The app names the list shows, top to bottom. */
	public static List<String> names(ViewGroup list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.appName)).getText().toString());
		}
		return names;
	}

	/** A real touch: down and up, then the wait that confirms a single tap. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A real long press: down, held past the long-press time, then up. */
	public static void longPress(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The screens keep their selection, search and queue state in statics: start each test as a new process would. */
	public static void freshProcess() {
		String[] names = { "activatedMultiSelect", "searchActive", "uninstallSelected", "appsQueueCount", "processQueueCount",
				"moveSelectedApps", "moveSelectedAppsCount", "moveAllApps", "moveAllAppsCount", "appDetailsSelected", "viewInMarketSelected",
				"currentTab", "currTab", "lastTab", "processName" };
		Class<?>[] screens = { AppManager.class, MoveApps.class, AppsBackup.class, DisableApps.class, Uninstaller.class, AppsByUsage.class,
				MoveAppsFrag.class, DisableBloatware.class };
		for (Class<?> screen : screens) {
			for (String name : names) {
				try {
					Field field = screen.getDeclaredField(name);
					field.setAccessible(true);
					field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == String.class ? (Object) "" : (Object) 0);
				} catch (NoSuchFieldException e) {
					// not every screen has every flag
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Opens a row's popup menu with its options view, then picks the item with the given title. */
	public static void popup(View row, String title) {
		row.findViewById(R.id.options).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView items = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				items.performItemClick(null, i, items.getAdapter().getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no popup item " + title);
	}

	/** Settles the activity until the condition holds, for at most the given seconds (network answers take their time). */
	public static void settleUntil(Activity activity, BooleanSupplier condition, int seconds) {
		for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
			settle(activity);
		}
	}

	/** Taps the tab at the given position of the screen's SlidingTabLayout. */
	public static void selectTab(Activity activity, int position) {
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
		tabs.getChildAt(position).performClick();
		settle(activity);
	}
}
