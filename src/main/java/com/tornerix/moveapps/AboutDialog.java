/*
 * Reads versionName for the app's own package; if that lookup throws, the message shows the
 * "Version " prefix with nothing after it.
 */
package com.tornerix.moveapps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;

/** A dialog with the app's name and version. */
public class AboutDialog extends AlertDialog {

	public AboutDialog(Context context) {
		super(context);
		String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
		}
		setTitle(R.string.app_name);
		setMessage("Version " + version);
		// With a null listener the OK button only dismisses the dialog.
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (OnClickListener) null);
	}
}
