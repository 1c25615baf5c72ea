/*
 * Hosts the app's main screen: a navigation drawer whose first three entries swap a content
 * fragment and whose other entries open dialogs, the store, settings or an about box, plus an ad
 * banner and a floating help overlay. The drawer toggle records whether the drawer is open in
 * shouldGoInvisible, and the options menu reads that flag each time it is invalidated. Back
 * presses first go to the current fragment to end an action mode or clear a search. The help
 * overlay is held in static fields, so the static show and hide helpers only work after onCreate
 * has built the view and its layout params.
 */
package com.tornerix.moveapps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;

public class MainActivity extends ActionBarActivity {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Public static flag with no reads or writes in this class.
	 */
	public static boolean openConfig = false;
	private AdView adView;
	/**
	 * True while the drawer is open; onPrepareOptionsMenu hides every menu item when it is set.
	 */
	public boolean shouldGoInvisible = false;

	/**
	 * Drawer labels loaded in onCreate; selectItem indexes it by drawer position, so its order
	 * must match the icon array and the positions handled there.
	 */
	public static String[] mTitles;
	/**
	 * Current action bar title, saved when the drawer opens and restored when it closes.
	 */
	public static String title;

	/**
	 * Tracks whether floating_view is attached to the window manager, so onResume knows to remove
	 * it.
	 */
	public static boolean floating_view_visible = false;
	private static View floating_view;
	private static WindowManager wmgr;
	private static WindowManager.LayoutParams floating_param;

	int[] icon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The application context's window manager is used because the overlay is shared through
		// static fields and is not tied to this activity's window.
		wmgr = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// An overlay still attached from before a recreation goes while its view is still known
		if (floating_view_visible)
			hideHelpMessage(this);
		floating_view = inflater.inflate(R.layout.floating_help, null);
		ImageView closeButton = (ImageView) floating_view
				.findViewById(R.id.floating_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// removeView throws if the view is not attached, for example after hideHelpMessage
				// already removed it, so the failure is ignored.
				try {
					wmgr.removeView(floating_view);
				} catch (Exception e) {
				}
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = preferences.edit();
				// The close button also stores a false "floatingView" preference, unlike
				// hideHelpMessage, which only detaches the view.
				editor.putBoolean("floatingView", false);
				editor.commit();
				floating_view_visible = false;
			}
		});
		floating_param = new WindowManager.LayoutParams();
		// Not focusable, so key and focus events keep going to the app underneath while the
		// overlay shows across the bottom of the screen.
		floating_param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		floating_param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		floating_param.format = PixelFormat.RGBA_8888;
		floating_param.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		floating_param.width = WindowManager.LayoutParams.MATCH_PARENT;
		floating_param.height = WindowManager.LayoutParams.WRAP_CONTENT;
		title = getString(R.string.app_name);
		mTitles = getResources().getStringArray(R.array.main_drawer_options);
		// Ten icons, one per drawer position 0 to 9, in the same order as the entries of the
		// main_drawer_options array.
		icon = new int[] { R.drawable.manage_apps, R.drawable.disable_apps,
				R.drawable.backup_apps, R.drawable.icon, R.drawable.feedback,
				R.drawable.help, R.drawable.upgrade_to_pro,
				R.drawable.more_apps, R.drawable.settings, R.drawable.app_details };

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new MenuListAdapter(this, mTitles, icon));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(title);
				shouldGoInvisible = false;
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				// Saves the fragment's title before it is replaced by the app name, so
				// onDrawerClosed can put it back.
				title = getSupportActionBar().getTitle().toString();
				getSupportActionBar().setTitle(R.string.app_name);
				shouldGoInvisible = true;
				supportInvalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adMobLayout);

		layout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(adRequest);
		// Backups land in the same folder as HomeActivity's
		File backupDir = new File(Environment.getExternalStorageDirectory(), AppsBackup.BACKUP_FOLDER);
		backupDir.mkdir();
		AppsBackup.backupDirPath = backupDir.getAbsolutePath();
		// Opens the first fragment at startup and checks its drawer row.
		selectItem(0);
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	public void setDrawerIndicatorEnabled(boolean value) {
		mDrawerToggle.setDrawerIndicatorEnabled(value);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The overlay is only meant to show while the user is outside this activity, so it is
		// removed on return.
		if (floating_view_visible) {
			hideHelpMessage(this);
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			try {
				adView.stopLoading();
				adView.removeAllViews();
				adView.destroy();
			} catch (Exception e) {

			}
		}
		// Empties the cache on every destroy, including destroys caused by configuration changes.
		clearCache(getApplicationContext());
		super.onDestroy();
	}

	/**
	 * Failures are swallowed, so a partly deleted cache is left as it is.
	 */
	public static void clearCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Depth first: children are deleted before their parent, because a directory must be empty
	 * before delete succeeds, and the first failure stops the walk and returns false. Called on
	 * the cache directory, it also deletes that directory itself.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
		}
		return dir.delete();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer state after the layout has been restored.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		// Replaces the banner with a new one and requests an ad again, so the smart banner is
		// rebuilt for the new configuration; any failure leaves things as they were.
		if (adView != null) {
			try {
				LinearLayout layout = (LinearLayout) findViewById(R.id.adMobLayout);
				layout.removeView(adView);
				adView.destroy();
				adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
				layout.addView(adView);
				AdRequest adRequest = new AdRequest();
				adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
				adView.loadAd(adRequest);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * With visible false every item is hidden. With visible true and a MoveAppsFrag shown, only
	 * item 4 is changed, shown on tabs 1 and 2 and hidden on other tabs, which needs a menu of at
	 * least five items; with any other fragment every item is shown.
	 */
	private void hideMenuItems(Menu menu, boolean visible) {
		int currentTabIndex = -1;
		if (visible) {
			Fragment frag = getSupportFragmentManager().findFragmentById(
					R.id.content_frame);
			if (frag != null && frag instanceof MoveAppsFrag) {
				currentTabIndex = MoveAppsFrag.currentTabIndex;
			}
		}
		for (int i = 0; i < menu.size(); i++) {
			if (currentTabIndex == -1) {
				menu.getItem(i).setVisible(visible);
			} else if (currentTabIndex == 1 || currentTabIndex == 2) {
				menu.getItem(4).setVisible(true);
			} else {
				menu.getItem(4).setVisible(false);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shouldGoInvisible is true while the drawer is open, so the menu is hidden then.
		hideMenuItems(menu, !shouldGoInvisible);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the toggle handle the home button, which opens or closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true when the back press was used up. For each fragment type, ending an action mode
	 * or multiple-selection mode comes first and clearing the search comes second, so one press
	 * undoes only one of them.
	 */
	public boolean clearSearch() {
		Fragment frag = getSupportFragmentManager().findFragmentById(
				R.id.content_frame);
		if (frag instanceof DisableBloatware) {
			if (((DisableBloatware) frag).finishActionMode()) {
				return true;
			}
			if (((DisableBloatware) frag).clearSearch()) {
				return true;
			}
		} else if (frag instanceof AppsBackup) {
			if (((AppsBackup) frag).clearSelections()) {
				return true;
			}
			if (((AppsBackup) frag).clearSearch()) {
				return true;
			}
		} else if (frag instanceof MoveAppsFrag) {
			if (((MoveAppsFrag) frag).disableMultipleMode()) {
				return true;
			}
			if (((MoveAppsFrag) frag).clearSearch()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		if (!clearSearch()) {
			super.onBackPressed();
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * Detaches the current content fragment before selectItem replaces it; errors are ignored.
	 */
	public void clearFragments() {
		try {
			// clear fragments
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager
					.findFragmentById(R.id.content_frame);
			if (fragment != null && !fragment.isDetached()) {
				fragmentManager.beginTransaction().detach(fragment).commit();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Positions 0 to 2 swap the content fragment, 4 to 9 start other actions, and 3 only closes
	 * the drawer. For example, position 1 on API 13 shows a toast and returns before any fragment
	 * is replaced.
	 */
	public void selectItem(int position) {
		mDrawerList.setItemChecked(position, true);
		if (position <= 2) {
			if (position == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Toast.makeText(this, R.string.disabling_apps_not_supported,
						Toast.LENGTH_LONG).show();
				mDrawerLayout.closeDrawer(mDrawerList);
				return;
			}
			// Ends any action mode or search in the outgoing fragment before it is replaced.
			clearSearch();
			title = mTitles[position];
			Fragment fragment = new Fragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			switch (position) {
			case 0:
				fragment = new MoveAppsFrag();
				break;
			case 1:
				fragment = new DisableBloatware();
				break;
			case 2:
				fragment = new AppsBackup();
				break;
			}
			clearFragments();
			fragmentManager.beginTransaction()
					.replace(R.id.content_frame, fragment).commit();
			getSupportActionBar().setTitle(title);
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			if (position == 4) {
				showFeedbackDialog();
			} else if (position == 5) {
				whatsNew(this, true);
			} else if (position == 6) {
				// The pro edition's package name is this package name with "pro" appended.
				MoveAppsFrag.openMarket(getPackageName() + "pro", this);
			} else if (position == 7) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("market://search?q=pub:SampleDeveloper"));
				startActivity(intent);
			} else if (position == 8) {
				Intent intent = new Intent(this, AppSettings.class);
				startActivity(intent);
			} else if (position == 9) {
				AboutDialog aboutDialog = new AboutDialog(this);
				aboutDialog.show();
			}
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	/**
	 * With help true, loads the remote help page with the installed version code as a query
	 * parameter, and the spinner stays until onPageFinished fires. With help false, loads the
	 * bundled whatsnew.html and hides the spinner right away.
	 */
	public static void whatsNew(Context context, boolean help) {
		final Dialog alertDialog = new Dialog(context, R.style.DialogTheme);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.whats_new);
		alertDialog.setCancelable(true);

		// Stays 0 if the package lookup fails, and the help page is then requested with v=0.
		int version_code = 0;

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = alertDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		// Widens the dialog to the full screen width while keeping its height fitted to the
		// content.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		TextView abtTitle = (TextView) alertDialog.findViewById(R.id.abtTitle);
		WebView wvWhatsNew = (WebView) alertDialog.findViewById(R.id.wvWhatsNew);
		Button positiveButon = (Button) alertDialog.findViewById(R.id.ok);
		wvWhatsNew.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		final ProgressBar webViewLoader = (ProgressBar) alertDialog.findViewById(R.id.webViewLoader);
		if (help) {
			try {
				PackageInfo pInfo;
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version_code = pInfo.versionCode;
			} catch (Exception e) {
			}
			try {
				wvWhatsNew.loadUrl("http://www.app-help.example/apps/moveapps-app2sd/help.html?v="
						+ version_code);
				abtTitle.setText(R.string.help);
				wvWhatsNew.setWebViewClient(new WebViewClient() {
					public void onPageFinished(WebView view, String url) {
						webViewLoader.setVisibility(View.GONE);
					}
				});
			} catch (Exception e) {
			}
		} else {
			try {
				wvWhatsNew.loadUrl("file:///android_asset/whatsnew.html");
				webViewLoader.setVisibility(View.GONE);
			} catch (Exception e) {
			}
		}
		positiveButon.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Returns the installed store app's label. It returns null when the store package lookup
	 * fails, and an empty string if the lookup succeeds but loading the label throws.
	 */
	public static String getMarketAppName(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		String marketAppName = "";
		try {
			info = pm.getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
			marketAppName = info.applicationInfo.loadLabel(context.getPackageManager())
					.toString();
		} catch (Exception e) {
		}
		if (info == null)
			marketAppName = null;
		return marketAppName;
	}

	/**
	 * Offers two choices: send an email with version and device details, or open this app's store
	 * page. Both close the dialog afterwards.
	 */
	public void showFeedbackDialog() {
		final Dialog feedback = new Dialog(this);
		feedback.requestWindowFeature(Window.FEATURE_NO_TITLE);
		feedback.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		feedback.setContentView(R.layout.feedback);
		feedback.setCancelable(true);
		// The dialog closes on back but not on a touch outside it.
		feedback.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = feedback.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		Button suggestionBug = (Button) feedback.findViewById(R.id.suggestionBug);
		Button rate5Stars = (Button) feedback.findViewById(R.id.rate5Stars);

		suggestionBug.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The subject is the app name, the version name when it can be read, and the
				// feedback string, joined by spaces.
				String versionText = getString(R.string.app_name);
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					versionText = versionText + " " + pInfo.versionName;
				} catch (Exception e) {
				}
				versionText = versionText + " " + getString(R.string.feedback);
				String device_name = "";
				try {
					// Device details are written as HTML and turned into styled text with
					// Html.fromHtml before being used as the body.
					device_name = "<strong>From Device: </strong>" + Build.MANUFACTURER + " "
							+ Build.PRODUCT + "(" + Build.MODEL + ")<br/>" + "Android Version: "
							+ Build.VERSION.SDK_INT + "<br/><br/>";
				} catch (Exception e) {
				}
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "feedback@example.com" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, versionText);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						Html.fromHtml(device_name));
				startActivity(Intent.createChooser(emailIntent,
						getString(R.string.send_feedback)));
				feedback.cancel();
			}
		});

		rate5Stars.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MoveAppsFrag.openMarket(getPackageName(), MainActivity.this);
				feedback.cancel();
			}
		});

		feedback.show();
	}

	/**
	 * API level 19 is Android 4.4.
	 */
	public static boolean isKitKatPlus() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Must run after onCreate has set floating_view and wmgr. It fills the overlay text and
	 * attaches it; calling it again while the overlay is attached makes addView fail, because the
	 * view already has a parent.
	 */
	public static void showHelpMessage(String text) {
		TextView floatingMsg = (TextView) floating_view.findViewById(R.id.floating_msg);
		floatingMsg.setText(text);
		wmgr.addView(floating_view, floating_param);
		floating_view_visible = true;
	}

	/**
	 * Safe to call when the overlay is not attached, since the removal error is ignored; the flag
	 * is cleared either way.
	 */
	public static void hideHelpMessage(Context context) {
		try {
			wmgr.removeView(floating_view);
		} catch (Exception e) {
		}
		floating_view_visible = false;
	}
}
