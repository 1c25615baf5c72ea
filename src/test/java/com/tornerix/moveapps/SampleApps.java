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
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/** Installs sample apps, each with a launcher activity and a real APK file, in Robolectric's package manager. */
public final class SampleApps {
	public static final String MOVABLE = "com.example.movable";
	public static final String ON_SD = "com.example.onsd";
	public static final String SYSTEM = "com.example.system";

	private SampleApps() {
	}

	/** A movable app on internal storage, one on SD, and a system app; 16 GB of storage, 6 GB free. */
	public static void installDefaults() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4 * 1024 * 1024, 1536 * 1024, 1536 * 1024);
		install(MOVABLE, "Alpha Notes", 0, PackageInfo.INSTALL_LOCATION_AUTO, 3000, true);
		install(ON_SD, "Beta Radio", ApplicationInfo.FLAG_EXTERNAL_STORAGE, PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL, 2000, true);
		install(SYSTEM, "Gamma Settings", ApplicationInfo.FLAG_SYSTEM, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 1000, true);
	}

	@SuppressWarnings("unchecked")
	public static PackageInfo install(String pkg, String label, int flags, int installLocation, int apkBytes, boolean launchable) {
		Context context = RuntimeEnvironment.getApplication();
		try {
			File apk = new File(context.getCacheDir(), pkg + ".apk");
			FileOutputStream out = new FileOutputStream(apk);
			out.write(new byte[apkBytes]);
			out.close();
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.versionName = "1." + apkBytes;
			info.versionCode = apkBytes;
			info.installLocation = installLocation;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			info.applicationInfo.name = label;
			info.applicationInfo.nonLocalizedLabel = label;
			info.applicationInfo.flags = flags;
			info.applicationInfo.enabled = true;
			info.applicationInfo.sourceDir = apk.getAbsolutePath();
			info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
			ShadowPackageManager spm = shadowOf(context.getPackageManager());
			PackageStats stats = new PackageStats(pkg);
			stats.codeSize = apkBytes;
			stats.dataSize = 100;
			stats.cacheSize = apkBytes / 2;
			spm.installPackage(info);
			Field statsMap = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
			statsMap.setAccessible(true);
			((Map<String, PackageStats>) statsMap.get(null)).put(pkg, stats);
			if (launchable) {
				ComponentName main = new ComponentName(pkg, pkg + ".Main");
				spm.addActivityIfNotPresent(main);
				IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
				filter.addCategory(Intent.CATEGORY_LAUNCHER);
				spm.addIntentFilterForActivity(main, filter);
			}
			return info;
		} catch (IOException | ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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
}
