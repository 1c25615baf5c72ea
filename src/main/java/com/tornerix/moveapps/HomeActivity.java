/*
 * Hosts the app's main screen: a navigation drawer whose entries either swap one of six fragments
 * into content_frame or launch other screens and dialogs, plus a banner ad, an interstitial shown
 * on exit, a drawer footer showing internal-storage use, and a floating help overlay. onCreate
 * wires these up in a set order, then picks the first screen from a notification extra or the last
 * saved tab. Static fields (current item, titles, the overlay view and its window manager) and
 * static helpers for store, settings, uninstall, share and dialog intents can be used without an
 * instance. It also schedules three repeating notification alarms, rescheduling them after a
 * version change or when one that the settings ask for is missing.
 */
package com.tornerix.moveapps;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Much of the state below is static, so one value of currItem, title, mTitles and the overlay view
 * is shared by every instance and by the static helpers.
 */
public class HomeActivity extends BaseActivity {

	/**
	 * Extra key for a notification type; handleExtraIntent reads it as an int, while
	 * setAutoNotificationAlarm stores one of the three string values below under it.
	 */
	public static final String NOTIFICATION_TYPE = "NOTIFICATION_INTENT_TYPE";
	public static final String CACHECLEAR_NI = "CACHECLEAR_NOTIFICATION_INTENT";
	public static final String MOVEAPPS_NI = "MOVEAPPS_NOTIFICATION_INTENT";
	public static final String BACKUPAPPS_NI = "BACKUPAPPS_NOTIFICATION_INTENT";
	PendingIntent cacheClearPIntent, moveAppsPIntent, backupAppsPIntent;

	private DrawerLayout drawer;
	private LinearLayout mDrawerView;
	private ListView mDrawerList;

	/**
	 * Drawer labels from R.array.drawer_options, indexed by the same positions that selectItem
	 * takes.
	 */
	public static String mTitles[];
	public static String title;
	private Toolbar toolbar;
	/**
	 * Index of the fragment screen now shown, from 0 to 5; clearSelections picks the fragment type
	 * to cast content_frame to from this value, so it must match what selectItem last placed
	 * there.
	 */
	public static int currItem = 0;
	public static boolean openConfig = false;
	/**
	 * Compared with the stored versionInt in checkFirstLaunch; any other stored value counts as
	 * the first run of a new version.
	 */
	public static int CURRENT_VERSION_CODE = 20;

	int icon[];

	/**
	 * The overlay state is static so that the static showHelpMessage and hideHelpMessage can reach
	 * it; onCreate must have run once before either is called.
	 */
	private static WindowManager wmgr;
	private static WindowManager.LayoutParams floating_param;
	private static View floating_view;
	public static CharSequence[] sortingOption = null;
	/**
	 * True while floating_view is attached to the window manager.
	 */
	public static boolean floating_view_visible = false;
	/**
	 * Mirrors the floatingView preference, reloaded in onResume; the overlay's close button sets
	 * that preference to false.
	 */
	private static boolean showFloatHelp = true;

	/**
	 * Set in onCreate when the device runs below Honeycomb.
	 */
	public static boolean isBelowLevel11 = false;
	/**
	 * Set by checkFirstLaunch when the stored version differs; nothing here resets it.
	 */
	public static boolean veryFirstRun = false;
	private AdView mAdView;
	private InterstitialAd interstitial = null;
	/**
	 * Armed by a back press that had nothing to clear; a Handler disarms it 2000 ms later.
	 */
	public boolean doubleBackToExitPressedOnce = false;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarIcon(R.drawable.ic_ab_drawer);

		// 0 means a plain launch; 1, 2 and 3 come from auto notifications and choose the first
		// screen below.
		int notf_type = handleExtraIntent(getIntent().getExtras());		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
		// Starts hidden; setMyProgressBarVisibility depends on progressBar being found here.
		setMyProgressBarVisibility(Boolean.FALSE);
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Start for the floating Windows implementation
		wmgr = (WindowManager) getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once with no parent; showHelpMessage adds it to the window manager and the
		// close button removes it.
		floating_view = layoutInflater.inflate(R.layout.floating_help, null);
		ImageView closeButton = (ImageView) floating_view
				.findViewById(R.id.floating_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// removeView throws when the view is not attached; that is ignored so the
				// preference is still turned off.
				try {
					wmgr.removeView(floating_view);
				} catch (Exception e) {
				}
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(HomeActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				// With floatingView off, showHelpMessage stays silent from the next onResume on.
				editor.putBoolean("floatingView", false);
				editor.commit();
				floating_view_visible = false;
			}
		});

		// Overlay params: not focusable, so key input stays with the window beneath; a system
		// alert window, full width, wrapped height, pinned to the bottom centre.
		floating_param = new WindowManager.LayoutParams();
		floating_param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		floating_param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		floating_param.format = PixelFormat.RGBA_8888;
		floating_param.gravity = Gravity.BOTTOM | Gravity.CENTER;
		floating_param.width = WindowManager.LayoutParams.MATCH_PARENT;
		floating_param.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// Start for the drawer layout
		mTitles = getResources().getStringArray(R.array.drawer_options);
		// The first drawer entry is the default title until selectItem sets another.
		title = mTitles[0];

		// One icon per drawer entry, passed together with mTitles to MenuListAdapter.
		icon = new int[] { R.drawable.apps_manager, R.drawable.move_apps,
				R.drawable.apps_backup, R.drawable.disable_apps,
				R.drawable.uninstaller, R.drawable.apps_usage, 6, 7, 8, 9, 10 }; // Menu
																					// Icon

		sortingOption = getResources().getStringArray(R.array.sorting_options);

		// Each time the drawer opens, the storage bar is refreshed and the soft keyboard is
		// hidden.
		drawer = (DrawerLayout) findViewById(R.id.drawer);
		drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				updateMemoryBar();
				hideKeyboard();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});

		mDrawerView = (LinearLayout) findViewById(R.id.drawerView);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// The adapter must be set before selectItem runs, since selectItem casts it back to
		// MenuListAdapter.
		mDrawerList.setAdapter(new MenuListAdapter(this, mTitles, icon));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// Example: a type 2 notification opens position 1, the MoveApps screen; a plain launch
		// restores currentTabIndex, which is stored as a string and read as "0" when unset.
		if (notf_type == 0) {
			selectItem(Integer.parseInt(prefs.getString("currentTabIndex", "0")));
		}
		else if(notf_type == 1) {
			selectItem(0);
		}
		else if(notf_type == 2) {
			selectItem(1);
		}
		else if(notf_type == 3) {
			selectItem(2);
		}
		
		// Loads the banner declared in the layout; onConfigurationChanged later replaces this
		// view.
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// Counts this launch toward the interstitial cycle.
		checkInterstitialAdLoad();

		updateMemoryBar();
		// Must come after the drawer is found above, because a new version opens the drawer.
		checkFirstLaunch();

		try {
			// Forces the AsyncTask class to load on this thread; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			isBelowLevel11 = true;
		}

		// Backup folder on external storage; its absolute path is handed to AppsBackup whether or
		// not mkdir succeeded.
		File f = new File(Environment.getExternalStorageDirectory(),
				AppsBackup.BACKUP_FOLDER);
		if (!f.exists()) {
			f.mkdir();
		}
		AppsBackup.backupDirPath = f.getAbsolutePath();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_home;
	}	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

	/**
	 * The home icon opens the drawer; any other item goes to the superclass, whose answer is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			drawer.openDrawer(Gravity.START);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// Clear the FragmentManager Stack
	public void clearFragments() {
		// Pops once per entry counted at the start; popBackStack is asynchronous, so the count
		// does not shrink during the loop and every entry gets a pop queued.
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < fm.getBackStackEntryCount(); i++)
			fm.popBackStack();
	}

	/**
	 * Sends every drawer tap to selectItem with the row position.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}

	}

	/**
	 * Opens the fragment corresponding to the option that you select in the
	 * Navigational Drawer.
	 */
	public void selectItem(int position) {
		// A screen that this version cannot open does not become the current item
		if (position <= 5 && (position != 3 || isICSPlus())) {
			currItem = position;
		}
		((MenuListAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();

		// Check the entries in the Drawer layout
		if (position == 3 && !isICSPlus()) {
			// On pre-ICS devices the disable screen only shows a toast; the fragment, title and
			// checked row stay as they were.
			Toast.makeText(this, R.string.disable_apps_not_supported,
					Toast.LENGTH_LONG).show();
			drawer.closeDrawer(mDrawerView);
			return;
		} else if (position == 6) {
			return;
		} else if (position > 6) {
			drawer.closeDrawer(mDrawerView);
			if (position == 7) {
				Intent intent = new Intent(this, MoreApps.class);
				startActivity(intent);
				
			} else if (position == 8) {
				Intent intent = new Intent(this, AppSettings.class);
				startActivity(intent);

			} else if (position == 9) {
				openProApp(this);

			} else if (position == 10) {
				showFeedbackDialog();

			} else if (position == 11) {
				whatsNew(this, true);
			}
			return;
		}

		// Only positions 0 to 5 get here, so mTitles[position] and the switch below line up.
		mDrawerList.setItemChecked(position, true);
		title = mTitles[position];

		// Start selecting Fragments
		Fragment fragment = new Fragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		switch (position) {
		case 0:
			fragment = new AppManager();
			break;
		case 1:
			fragment = new MoveApps();
			break;
		case 2:
			fragment = new AppsBackup();
			break;
		case 3:
			fragment = new DisableApps();
			break;
		case 4:
			fragment = new Uninstaller();
			break;
		case 5:
			fragment = new AppsByUsage();
			break;
		default:
			break;
		}

		// The pops are queued before the replace below, so the new fragment does not sit on top of
		// old back-stack entries.
		clearFragments();
		// Insert the fragment by replacing any existing fragment
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Enter and exit animations apply to this replace only.
		transaction.setCustomAnimations(R.anim.fragment_enter,
				R.anim.fragment_exit);
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();

		// Update selected item title, then close the drawer
		getSupportActionBar().setTitle(title);

		drawer.closeDrawer(mDrawerView);
	}

	/**
	 * True on KitKat and above.
	 */
	public static boolean isKitKatPlus() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Gates the disable screen, position 3, in selectItem.
	 */
	public static boolean isICSPlus() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Opens the store page through the market: scheme; NEW_TASK lets a non-activity context start
	 * it. startActivity throws ActivityNotFoundException when nothing handles that scheme.
	 */
	public static void openMarketApp(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String uri = "market://details?id=" + packageName;
		intent.setData(Uri.parse(uri));
		context.startActivity(intent);
	}

	public static void openProApp(Context context) {
		// This app's package name with "pro" appended; for example a.b.c becomes a.b.cpro.
		String packageName = context.getPackageName() + "pro";
		openMarketApp(context, packageName);
	}

	/**
	 * Full-width dialog around a WebView: help true loads the online help page and titles it Help,
	 * false loads whatsnew.html from the assets.
	 */
	public static void whatsNew(Context context, boolean help) {
		final Dialog alertDialog = new Dialog(context, R.style.DialogTheme);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setContentView(R.layout.whats_new);
		alertDialog.setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = alertDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		TextView abtTitle = (TextView) alertDialog.findViewById(R.id.abtTitle);
		WebView wvWhatsNew = (WebView) alertDialog.findViewById(R.id.wvWhatsNew);
		Button positiveButon = (Button) alertDialog.findViewById(R.id.ok);

		wvWhatsNew.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		final ProgressBar webViewLoader = (ProgressBar) alertDialog
				.findViewById(R.id.webViewLoader);

		if (help) {
			// Stays 0 when the package lookup fails; the value is sent with the help page request.
			int version_code = 0;
			try {
				PackageInfo pInfo = (context.getPackageManager())
						.getPackageInfo(context.getPackageName(), 0);
				version_code = pInfo.versionCode;
			} catch (Exception ex) {
			}
			
			try {
				wvWhatsNew.loadUrl("http://www.appmaker.example/apps/moveapps-app2sd/help.html?t=free&v=" + version_code);
				abtTitle.setText(R.string.help);
				// The loader spinner is hidden only when the page has finished loading.
				wvWhatsNew.setWebViewClient(new WebViewClient() {
					public void onPageFinished(WebView view, String url) {
						webViewLoader.setVisibility(View.GONE);
					}
				});
				
			} catch (Exception ex) {
			}			

		} else {
			try {
				// A local asset needs no waiting, so the spinner is hidden at once.
				wvWhatsNew.loadUrl("file:///android_asset/whatsnew.html");
				webViewLoader.setVisibility(View.GONE);

			} catch (Exception ex) {
			}
		}

		positiveButon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Same dialog frame as whatsNew, with the title and text given as string resource IDs.
	 */
	public static void firstLaunchAbout(Context context, int titleResourceID,
			int descResourceID) {
		final Dialog alertDialog = new Dialog(context, R.style.DialogTheme);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setContentView(R.layout.first_launch_about);
		alertDialog.setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = alertDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		TextView title = (TextView) alertDialog.findViewById(R.id.title);
		TextView desc = (TextView) alertDialog.findViewById(R.id.desc);
		Button positiveButon = (Button) alertDialog
				.findViewById(R.id.buttonOK);

		title.setText(titleResourceID);
		desc.setText(descResourceID);

		positiveButon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Rebuilds the banner as a new SMART_BANNER AdView inside adMobLayout and loads it, so the ad
	 * fits the new screen width; any failure is ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getSupportActionBar().onConfigurationChanged(newConfig);

		if (mAdView != null) {
			try {
				LinearLayout layout = (LinearLayout) findViewById(R.id.adMobLayout);
				layout.removeView(mAdView);
				mAdView = new AdView(this);
				mAdView.setAdSize(AdSize.SMART_BANNER);
				mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
				layout.addView(mAdView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Offers e-mail feedback or a store rating; either choice cancels the dialog. Back cancels it,
	 * taps outside do not.
	 */
	public void showFeedbackDialog() {
		final Dialog feedback = new Dialog(this);
		feedback.requestWindowFeature(Window.FEATURE_NO_TITLE);
		feedback.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		feedback.setContentView(R.layout.feedback);
		feedback.setCancelable(true);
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
			public void onClick(View view) {
				// Subject is the app name, then the version name, then the feedback label; the
				// version is left out when the lookup fails.
				String versionText = getString(R.string.app_name);
				try {
					PackageInfo pInfo = (getPackageManager()).getPackageInfo(
							getPackageName(), 0);
					versionText += " " + pInfo.versionName;
				} catch (Exception ex) {
				}

				versionText += " " + getString(R.string.feedback);
				// Body lists maker, product, model and API level as HTML, turned into styled text
				// by Html.fromHtml.
				String device_name = "";
				try {
					device_name = "<strong>From Device: </strong>"
							+ Build.MANUFACTURER + " "
							+ Build.PRODUCT + "("
							+ Build.MODEL + ")<br/>" +
			                "Android Version: " + Build.VERSION.SDK_INT +  "<br/><br/>";
				} catch (Exception ex) {
				}

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				emailIntent.putExtra(
						Intent.EXTRA_EMAIL,
						new String[] { "feedback@appmaker.example" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, versionText);
				emailIntent.putExtra(Intent.EXTRA_TEXT,
						Html.fromHtml(device_name));
				// A chooser lets the user pick the mail app.
				startActivity(Intent.createChooser(emailIntent,
						getString(R.string.send_feedback)));
				feedback.cancel();
			}
		});

		rate5Stars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openMarketApp(HomeActivity.this, getPackageName());
				feedback.cancel();
			}
		});

		feedback.show();
	}

	/**
	 * Back order: close the drawer if open; else let the current fragment clear its selection;
	 * else the first press shows the exit toast and a second press within 2000 ms exits, showing
	 * the interstitial first if one has loaded.
	 */
	@Override
	public void onBackPressed() {
		getSupportActionBar().getTitle().toString();
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		}
		else {
			boolean cleared = clearSelections();
			if (cleared) {
				return;
			} else if (doubleBackToExitPressedOnce) {
				if (interstitial != null) {
					if (interstitial.isLoaded()) {
						interstitial.show();
					}
				}
				super.onBackPressed();
				return;
			}
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}

	/**
	 * Asks the fragment in content_frame to drop its selection and returns whether it had one. The
	 * cast is chosen by currItem, so a mismatch with the shown fragment throws; values outside 0
	 * to 5 return false.
	 */
	public boolean clearSelections() {
		if (currItem == 0) {
			return ((AppManager) getSupportFragmentManager().findFragmentById(R.id.content_frame)).clearSelections();
		} else if (currItem == 1) {
			return ((MoveApps) getSupportFragmentManager().findFragmentById(R.id.content_frame)).clearSelections();
		} else if (currItem == 2) {
			return ((AppsBackup) getSupportFragmentManager().findFragmentById(R.id.content_frame)).clearSelections();
		} else if (currItem == 3) {
			return ((DisableApps) getSupportFragmentManager().findFragmentById(R.id.content_frame)).clearSelections();
		} else if (currItem == 4) {
			return ((Uninstaller) getSupportFragmentManager().findFragmentById(R.id.content_frame)).clearSelections();
		} else if (currItem == 5) {
			return ((AppsByUsage) getSupportFragmentManager().findFragmentById(R.id.content_frame)).clearSelections();
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fills the drawer footer with free and total space of the data partition and sizes the green
	 * bar to the used share; any error leaves the footer as it was.
	 */
	private void updateMemoryBar() {
		TextView free_memory = (TextView) findViewById(R.id.nav_free_memory);
		TextView total_memory = (TextView) findViewById(R.id.nav_total_memory);
		ImageView memory_bar_green = (ImageView) findViewById(R.id.nav_memory_bar_green);
		double megAvailable = 0, megTotal = 0;
		String suffixAvailable = " MB";
		String suffixTotal = " MB";

		try {
			// Bytes are blocks times block size, divided by 1048576 to give MB.
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			megAvailable = (double)stat.getFreeBlocks() * stat.getBlockSize() / 1048576.0;
			megTotal = (double)stat.getBlockCount() * stat.getBlockSize() / 1048576.0;
			// The used share is taken before any GB conversion, so both values are still in the
			// same unit.
			float percent = (1 - (float) megAvailable / (float) megTotal);

			// Example: 2007 MB free becomes 1.96 GB and 7900 MB total becomes 7.71 GB; the used
			// share is 1 - 2007/7900, about 0.746.
			if (megAvailable > 1024) {
				megAvailable /= 1024;
				suffixAvailable = " GB";
			}
			if (megTotal > 1024) {
				megTotal /= 1024;
				suffixTotal = " GB";
			}
			// A point for the decimals in every locale, so that Double.valueOf reads the result
			DecimalFormat newFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
			// "#.#" keeps at most one decimal: 1.96 formats as "2", which Double.valueOf reads
			// back as 2.0 and the text shows as "2.0 GB"; 7.71 shows as "7.7 GB".
			megAvailable = Double.valueOf(newFormat.format(megAvailable));
			megTotal = Double.valueOf(newFormat.format(megTotal));
			free_memory.setText(getString(R.string.free) + ": " + megAvailable + suffixAvailable);
			total_memory.setText(getString(R.string.total) + ": " + megTotal + suffixTotal);

			// Width 0 with weight percent, so the green bar takes a weight of, for example, 0.746
			// inside its row.
			ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, percent);
			memory_bar_green.setLayoutParams(param);
		} catch (Exception ex) {
		}
	}

	@SuppressWarnings("deprecation")
	public void checkInterstitialAdLoad() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int loadCount = prefs.getInt("loadCount", 1);
		// A missing counter reads as 1, and the stored values cycle 2, 3, 4, 0, 1, so 0 is read on
		// the fifth launch and every fifth after it. Only then is an interstitial created and
		// loaded; otherwise it stays null and onBackPressed shows nothing.
		if (loadCount == 0) {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
			// Load ads into Interstitial Ads
			AdRequest adRequestInt = new AdRequest.Builder().build();
			interstitial.loadAd(adRequestInt);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("loadCount", (loadCount + 1) % 5); // Load the interstitial
															// once every 5
															// launches
		editor.commit();
	}

	public void checkFirstLaunch() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// 0 when never stored, so a fresh install also counts as a new version.
		int version = prefs.getInt("versionInt", 0);

		// First run of new Version
		if (version != CURRENT_VERSION_CODE) {
			veryFirstRun = true;

			// Shows the local whats-new page, not the online help.
			whatsNew(this, false);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("versionInt", CURRENT_VERSION_CODE);
			// Seeds the last backup time with now only when none is stored, so an existing time
			// survives an update.
			if (prefs.getLong(AppsBackup.LAST_BACKUP, 0) == 0) {
				editor.putLong(AppsBackup.LAST_BACKUP, System.currentTimeMillis());
			}
			editor.commit();
			// Schedules all three alarms from the current settings.
			enableAutoNotifications(getApplicationContext());
			drawer.openDrawer(Gravity.START);

		} else if (!checkAlarmUp(getApplicationContext())) { // reset alarms if they have been previously disturbed
			enableAutoNotifications(getApplicationContext());
		}
	}

	/**
	 * GONE also frees the space the spinner took in the layout.
	 */
	public void setMyProgressBarVisibility(boolean show) {
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the largest unit the size reaches: 1023 gives "1023B", 1536 gives "1.5KB", 5,000,000
	 * gives "4.8MB". At most one decimal, with the default locale's decimal separator.
	 */
	public static String sizeToStr(long size) {
		DecimalFormat df = new DecimalFormat("#.#");
		String sizeStr;
		if (size < 1024)
			sizeStr = size + "B";
		else if (size < 1024 * 1024)
			sizeStr = df.format(size / 1024.0) + "KB";
		else if (size < 1024 * 1024 * 1024)
			sizeStr = df.format(size / (1024.0 * 1024)) + "MB";
		else
			sizeStr = df.format(size / (1024.0 * 1024 * 1024)) + "GB";
		return sizeStr;
	}

	/**
	 * Builds the same intent as openMarketApp, with the arguments in the other order.
	 */
	public static void openMarket(String packageName, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String uri = "market://details?id=" + packageName;
		intent.setData(Uri.parse(uri));
		context.startActivity(intent);
	}

	/**
	 * @param packageName
	 *            package name of the app.
	 */
	public static void openDetails(String packageName, Context context) {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", packageName, null);
		intent.setData(uri);
		context.startActivity(intent);

	}

	/**
	 * @param packageName
	 *            package name of the app.
	 */
	public static Intent openDetailsIntent(String packageName) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", packageName, null);
			intent.setData(uri);
		} else {
			// Before Gingerbread the settings activity is named directly; Froyo reads the package
			// from the "pkg" extra, older releases from the longer key.
			final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg"
					: "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, packageName);
		}
		return intent;

	}

	/**
	 * Hands the package to the system uninstall flow through ACTION_DELETE.
	 */
	public static void uninstallApp(String packageName, Context context) {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:" + packageName));
		context.startActivity(intent);
	}

	public static void openApp(String packageName, Context context) {
		try {
			// getLaunchIntentForPackage gives null for an app with no launcher entry; the
			// resulting exception shows the not-openable toast.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception ex) {
			Toast.makeText(context, R.string.app_not_openable, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shares plain text through a chooser; a toast is shown when no activity can take it.
	 */
	public static void shareApps(String shareBody, Context context) {
		try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_check_apps));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

			context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_apps)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_activity_found_share_apps,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing once the user has closed the overlay. WindowManager.addView throws if
	 * floating_view is already attached, so callers should check floating_view_visible or hide it
	 * first.
	 */
	public static void showHelpMessage(String text) {
		if (showFloatHelp) {
			TextView floatingMsg = (TextView) floating_view.findViewById(R.id.floating_msg);
			floatingMsg.setText(text);
			wmgr.addView(floating_view, floating_param);
			floating_view_visible = true;
		}
	}

	public static void hideHelpMessage(Context context) {
		try {
			// Removal errors, such as the view not being attached, are ignored, so a second call
			// only clears the flag again.
			wmgr.removeView(floating_view);
		} catch (Exception e) {
		}

		floating_view_visible = false;
	}

	/**
	 * Reloads the overlay preference and removes any overlay that is still shown.
	 */
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showFloatHelp = prefs.getBoolean("floatingView", true);
		if (floating_view_visible) {
			hideHelpMessage(this);
		}
	}

	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
		// Only MEDIA_MOUNTED counts as writable; read-only and every other state give false.
		String state = Environment.getExternalStorageState();
		boolean externalStorageWriteable;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			externalStorageWriteable = false;
		} else {
			externalStorageWriteable = false;
		}

		return externalStorageWriteable;
	}

	/* Hides Keyboard, In case it is being shown */
	public void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to hide from, so nothing happens.
		View focus = this.getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void shareFile(ArrayList<Uri> uris, Context context) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.setType("*/*");
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			context.startActivity(Intent.createChooser(sendIntent, null));
		} catch (Exception ex) {
			Toast.makeText(context,
					R.string.no_activity_found_share_apps,
					Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Each type has its own request code, 1, 2 or 3; PendingIntent matching ignores extras, so
	 * that code keeps the three alarms apart. The old alarm is cancelled first, and a value of "0"
	 * leaves it off; other values are not read here.
	 */
	public static void setAutoNotificationAlarm(Context context, int notfType, String value) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long gap_before_first_notf, gap_between_notf;
		if (notfType == 1) {
			Intent intentCacheClear = new Intent(context, AutoNotificationReceiver.class);
			intentCacheClear.putExtra(NOTIFICATION_TYPE, CACHECLEAR_NI);
			PendingIntent cacheClearPIntent = PendingIntent.getBroadcast(context, 1, intentCacheClear, PendingIntent.FLAG_UPDATE_CURRENT);

			manager.cancel(cacheClearPIntent); // removes previous identical alarm
			// Cache clearing: first alarm 6 h from now, then every 6 h.
			gap_before_first_notf = 0;
			gap_between_notf = 1000 * 3600 * 6;
			if(!value.equals("0")) {
				manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gap_before_first_notf + gap_between_notf, gap_between_notf, cacheClearPIntent);
			}
		}
		if (notfType == 2) {
			Intent intentMoveApps = new Intent(context, AutoNotificationReceiver.class);
			intentMoveApps.putExtra(NOTIFICATION_TYPE, MOVEAPPS_NI);
			PendingIntent moveAppsPIntent = PendingIntent.getBroadcast(context, 2, intentMoveApps, PendingIntent.FLAG_UPDATE_CURRENT);

			manager.cancel(moveAppsPIntent);
			// Move apps: first alarm after 30 min + 24 h = 24.5 h, then daily. 1000 * 3600 * 24 =
			// 86,400,000 ms fits in an int, so the product does not overflow before it is widened.
			gap_before_first_notf = 1000 * 60 * 30;
			gap_between_notf = 1000 * 3600 * 24;
			if(!value.equals("0")) {
				manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gap_before_first_notf + gap_between_notf, gap_between_notf, moveAppsPIntent);
			}
		}
		if (notfType == 3) {
			Intent intentBackupApps = new Intent(context, AutoNotificationReceiver.class);
			intentBackupApps.putExtra(NOTIFICATION_TYPE, BACKUPAPPS_NI);
			PendingIntent backupAppsPIntent = PendingIntent.getBroadcast(context, 3, intentBackupApps, PendingIntent.FLAG_UPDATE_CURRENT);

			manager.cancel(backupAppsPIntent);
			// Backup: first alarm after 1 h + 24 h = 25 h, then daily.
			gap_before_first_notf = 1000 * 3600;
			gap_between_notf = 1000 * 3600 * 24;
			if(!value.equals("0")) {
				manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gap_before_first_notf + gap_between_notf, gap_between_notf, backupAppsPIntent);
			}
		}
	}
	
	/**
	 * Defaults match the ones checkAlarmUp uses; only "0" turns an alarm off.
	 */
	public static void enableAutoNotifications(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		setAutoNotificationAlarm(context, 1, prefs.getString("notfClearCache", "51200000"));
		setAutoNotificationAlarm(context, 2, prefs.getString("notfMoveApps", "5"));
		setAutoNotificationAlarm(context, 3, prefs.getString("notfBackupApps", "15"));
	}
	
	/**
	 * FLAG_NO_CREATE returns null instead of creating, so null means no PendingIntent with that
	 * request code and intent exists. Returns false when any alarm whose setting is not "0" is
	 * missing, and true otherwise.
	 */
	public static boolean checkAlarmUp(Context context) {
		boolean alarmUp = true;
		boolean alarmReqButNotSet = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		Intent intentCacheClear = new Intent(context, AutoNotificationReceiver.class);
		intentCacheClear.putExtra(NOTIFICATION_TYPE, CACHECLEAR_NI);
		PendingIntent cacheClearPIntent = PendingIntent.getBroadcast(context, 1, intentCacheClear, PendingIntent.FLAG_NO_CREATE);
		if (cacheClearPIntent == null && !prefs.getString("notfClearCache", "51200000").equals("0")) {
			alarmReqButNotSet = true;
		}
		
		Intent intentMoveApps = new Intent(context, AutoNotificationReceiver.class);
		intentMoveApps.putExtra(NOTIFICATION_TYPE, MOVEAPPS_NI);
		PendingIntent moveAppsPIntent = PendingIntent.getBroadcast(context, 2, intentMoveApps, PendingIntent.FLAG_NO_CREATE);
		if (moveAppsPIntent == null && !prefs.getString("notfMoveApps", "5").equals("0")) {
			alarmReqButNotSet = true;
		}
		
		Intent intentBackupApps = new Intent(context, AutoNotificationReceiver.class);
		intentBackupApps.putExtra(NOTIFICATION_TYPE, BACKUPAPPS_NI);
		PendingIntent backupAppsPIntent = PendingIntent.getBroadcast(context, 3, intentBackupApps, PendingIntent.FLAG_NO_CREATE);
		if (backupAppsPIntent == null && !prefs.getString("notfBackupApps", "15").equals("0")) {
			alarmReqButNotSet = true;
		}
		
		return (alarmReqButNotSet) ? false : alarmUp;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles an intent delivered to the existing instance; only notification types 1 to 3
		// switch screens, and 0 keeps the current one.
		int notf_type = handleExtraIntent(intent.getExtras());
		
		if (notf_type != 0) {	// Requested by Auto Notification Receiver
			if (notf_type == 1) {
				selectItem(0);
			}
			else if(notf_type == 2) {
				selectItem(1);
			}
			else if(notf_type == 3) {
				selectItem(2);
			}
		}
	}
	
	/**
	 * Returns 0 when there are no extras or no int under NOTIFICATION_TYPE.
	 */
	public int handleExtraIntent(Bundle extras) {
		int notf_type = 0;
		if (extras != null) {
			notf_type = extras.getInt(NOTIFICATION_TYPE, 0);
		}
		return notf_type;
	}
}
