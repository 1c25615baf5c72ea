/*
 * Takes a picture of the app's first screen. The default sample apps are installed, and
 * HomeActivity starts from the launcher intent of the app's own package. Its window is then drawn
 * into a bitmap and saved as target/screen.png.
 */
package com.tornerix.moveapps;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's start: HomeActivity from the launcher intent, its screen saved to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		SampleApps.installDefaults();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		SampleApps.settle();
		// The drawer system property picks the shot: any value but "open" closes the drawer, so
		// the app list is shown.
		String open = System.getProperty("drawer", "closed");
		if (!"open".equals(open)) {
			activity.onBackPressed(); // the first run opens the drawer; back closes it
			SampleApps.settle(activity);
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the window's size after setup and settling, so the picture covers the
		// whole decor view.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screen.png");
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		// The test only checks that some PNG bytes were written; the picture itself is not
		// checked.
		assertTrue(out.length() > 0);
	}
}
