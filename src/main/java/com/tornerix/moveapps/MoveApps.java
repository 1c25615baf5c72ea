/*
 * Lists the device's launchable apps and helps the user move them between phone storage and
 * external storage or uninstall them, across three tabs. onResumeMethods loads package data on a
 * background thread, sorts it with the saved comparator and splits it into tab lists in
 * categorizeApps. It then posts message 3 so the main thread pushes those lists into the tab
 * fragments. An optional second pass measures real app sizes through reflected PackageManager
 * calls and publishes again. A move or uninstall of selected apps works on one app at a time: each
 * return to the fragment runs onResumeMethods, which takes the next queued app. Almost all state
 * lives in static fields shared by these steps, and an ignore list is kept as a comma-separated
 * line in a private file.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tornerix.TabViewSupport.view.SlidingTabLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MoveApps extends Fragment {
	public static final int INSTALL_LOCATION_AUTO = 0;
	public static final int INSTALL_LOCATION_INTERNAL_ONLY = 1;
	public static final int INSTALL_LOCATION_PREFER_EXTERNAL = 2;
	public static final int INSTALL_LOCATION_UNSPECIFIED = -1;

	public static TabType moveAllTabName = TabType.NONE;
	public static TabType currentSetTab = TabType.NONE;

	public enum TabType { MOVABLE, SD, PHONE, ALL, NONE }
	/**
	 * Set elsewhere to ask for a "refreshed" toast; message 3 shows it once and clears the flag.
	 */
	private static boolean refreshing = false;
	/**
	 * Sorted copy of the loaded apps; when size measurement finishes it becomes the same list
	 * object as allApps.
	 */
	public static ArrayList<PInfo> apps;
	public static ArrayList<PInfo> apps_movable;
	public static ArrayList<PInfo> apps_sd;
	/**
	 * Filled by categorizeApps alongside the tab lists, but refreshListViews pushes only
	 * apps_movable, apps_sd and apps_phone to the tabs.
	 */
	public static ArrayList<PInfo> apps_all;
	public static ArrayList<PInfo> apps_phone;
	/**
	 * Sorted master list that categorizeApps walks and that the sort dialog re-sorts in place.
	 */
	public static ArrayList<PInfo> allApps;
	/**
	 * Sort labels from resources; a label's index is the value stored under the "masorting"
	 * preference and passed to getComparator.
	 */
	CharSequence[] sortingOption = null;

	private RefreshListener refreshListener;
	public static int pager_id;


	/**
	 * getInstalledApps copies each app's selected flag from this earlier list, matching by package
	 * name, before it is replaced by the new list.
	 */
	public static ArrayList<PInfo> tempApps;//used to store temporary application status (selected or not)

	/**
	 * appsQueueCount is the index of the next queue entry that onResumeMethods will handle, not
	 * the number of entries left.
	 */
	public static ArrayList<PInfo> appsQueue = new ArrayList<PInfo>();// contains the queue of applications to move at a single time
	public static ArrayList<BackupInfo> processQueueBackup = new ArrayList<BackupInfo>();
	public static String processName = "";// contains the name of the process currently being performed
	ViewPager pager;
	MoveAppsFragmentAdapter adapter;
	private SlidingTabLayout mSlidingTabLayout;

	/**
	 * Set on view creation; the next message 3 dismisses the loading dialog and clears it.
	 */
	public static boolean appNewInstance = false;
	public static boolean fromSettings = false;

	/**
	 * Tab position: 0 shows apps_movable, 1 apps_sd and 2 apps_phone, matching refreshListViews
	 * and onPrepareOptionsMenu.
	 */
	public static int currentTab = 0;
	/**
	 * Set when the stored version code differs from the current one; message 3 then shows the help
	 * popup once.
	 */
	private static boolean firstRun = false;
	public static int pubTotalApps = 0;
	public String searchText = "";
	public SearchView searchView;
	public static boolean searchActive = false;
	public static boolean activatedMultiSelect = false;
	public static boolean showClearCacheDialog = false;
	/**
	 * Read inside the size callbacks to decide whether external-storage parts are added to an
	 * app's size.
	 */
	public static Boolean sizeOnSD;
	public static String[] ignoreText = null;
	public static boolean cacheCleared = false;
	public static boolean sleepMe = false;
	public static boolean packageMoving = false;
	public static boolean fromPreference = false;
	public static boolean showActualSize = false; //show actual app size when obtained or show apk size
	/**
	 * Package name to measured size; getInstalledApps reuses these values on later loads instead
	 * of the apk file size.
	 */
	public Map<String, Long> actualSizeMap = new HashMap<String, Long>();
	/**
	 * Sum of cacheSize over successful size callbacks; reset to 0 at the start of each load.
	 */
	public long totalCache = 0;
	/**
	 * When set, the next onResumeMethods shows a please-wait dialog once and clears the flag.
	 */
	public static boolean showLoader = false;
	public static boolean moveAllApps = false;
	public static boolean uninstallSelected = false;
	public static boolean appDetailsSelected = false;
	public static boolean viewInMarketSelected = false;
	public static int appsQueueCount = 0;

	/**
	 * Parsed from a string preference; the static checkWarnings shows its dialog only when this
	 * equals 2.
	 */
	public static int showMoveWarning = 2;
	public static boolean hideIgnored = false;

	public static int moveAllAppsCount = 0;

	public static boolean moveSelectedApps = false;
	public static int moveSelectedAppsCount = 0;

	public static int notfID = 0;
	public static ProgressDialog prProgress; //instance of the progress dialog
	public static ProgressDialog dialog; //instance of the loading progress dialog
	private static boolean showFloatingView = true;
	public static boolean fromResume = false;
	/**
	 * Main-thread handler that background work posts to: 2 recategorizes without search, 3
	 * publishes the lists and finishes pending UI state, and 4 reruns onResumeMethods unless the
	 * activity is finishing.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {

				case 2:
					categorizeApps(false);
					break;

				case 3: {
					try {
						// The search filter is reapplied only when search is active, the text is
						// non-empty and the SearchView exists.
						refreshListViews(searchActive && searchText.compareTo("") != 0 && searchView != null);
						if(appNewInstance) {
							try {
								// Dismiss failures are swallowed so the rest of the completion
								// work still runs.
								dialog.dismiss();
							} catch(final Exception e) {
							}
							appNewInstance = false;
						} else if(showClearCacheDialog) {
							if(fromPreference) {
								fromPreference = false;
							}
							showClearCacheDialog = false;
						}

						if(firstRun) {
							HomeActivity.firstLaunchAbout(getActivity(), R.string.notf_move_apps, R.string.move_apps_help);
							firstRun = false;
						}
						if(refreshing) {
							Toast.makeText(getActivity(), R.string.refreshed, Toast.LENGTH_SHORT).show();
							refreshing = false;
						}
					}catch (Exception e){
						e.printStackTrace();
					}
					break;
				}
				case 4: {
					// Skips the reload when the activity is going away, since onResumeMethods
					// needs the activity for preferences and dialogs.
					if(!getActivity().isFinishing()) {
						onResumeMethods();
					}
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Action that RefreshListener registers for in onResume and that CallRefreshBroadcast sends.
	 */
	public static String BROADCAST_ACTION = "com.tornerix.moveapps.RefreshApp";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.move_apps, null);
		appNewInstance = true;
		showClearCacheDialog = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sortingOption = getResources().getStringArray(R.array.sorting_options);
		ignoreText = getResources().getStringArray(R.array.ignore_text);

		apps = new ArrayList<PInfo>();
		apps_movable = new ArrayList<PInfo>();
		apps_sd = new ArrayList<PInfo>();
		apps_all = new ArrayList<PInfo>();
		apps_phone = new ArrayList<PInfo>();
		tempApps = new ArrayList<PInfo>();
		allApps = new ArrayList<PInfo>();

		// Initialize the ViewPager and set an adapter
		adapter = new MoveAppsFragmentAdapter(getChildFragmentManager());
		pager = (ViewPager) view.findViewById(R.id.pagerMoveApps);
		pager.setAdapter(adapter);

		mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.indicator);

		mSlidingTabLayout.setViewPager(pager);

		// Set Tab Selected Listener
		mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentTab = position;
				clearSearch();
				getActivity().supportInvalidateOptionsMenu();
				clearTabsSelection();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		appNewInstance = true;
		// The loading dialog is shown only on a fresh creation; the first message 3 dismisses it
		// because appNewInstance is set.
		if (savedInstanceState == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);
			try {
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog.show();
			} catch(Exception e) {
			}
		}

		// A missing "versionMA" value reads as 0, so a first install also counts as a version
		// change.
		final int oldVersion = prefs.getInt("versionMA", 0);
		//version checking/or first run
		if(oldVersion != HomeActivity.CURRENT_VERSION_CODE) {
			firstRun = true;

			//save app's version
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("versionMA", HomeActivity.CURRENT_VERSION_CODE);
			editor.commit();
		}

		refreshListener = new RefreshListener();

		// 72 is only a starting value; SetIconSizeBasedOnDPI replaces it from the screen density.
		iconMaxWidth = 72;
		iconMaxHeight = 72;
		SetIconSizeBasedOnDPI();

		setHasOptionsMenu(true);
		// Resets the tab index to the pager's first page.
		currentTab = 0;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		comparator = getComparator(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("masorting", 0));
		// Register to receive refresh commands
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BROADCAST_ACTION);
			getActivity().registerReceiver(refreshListener, filter);
		} catch(Exception e) {
		}

		onResumeMethods();
	}

	public static Comparator<PInfo> comparator;

	/*
	 * This method returns true/false depending if an application is a system package based on a package
	 * information passed to the method.
	 */
	private boolean isThisASystemPackage(PackageInfo mPackageInfo) {
		try {
			final PackageManager mPm = getActivity().getPackageManager();

			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setPackage(mPackageInfo.packageName);
			List<ResolveInfo> homes = mPm.queryIntentActivities(intent, 0);
			if(homes != null && homes.size() > 0) {
				return true;
			}
			final PackageInfo sys = mPm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
			if(mPackageInfo != null && mPackageInfo.signatures != null && sys.signatures[0].equals(mPackageInfo.signatures[0])) {
				return true;
			} else {
				return false;
			}
		} catch(final PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * This method updates various list view
	 */
	private void updateListViews(boolean isSearch) {
		refreshListViews(isSearch);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.move_apps_toolbar, menu);
		final MenuItem menuItemSearchView = menu.findItem(R.id.action_search);

		searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearchView);
		searchView.setQueryHint(Html.fromHtml("<font color = #bac6cb>"
				+ getResources().getString(R.string.search_apps) + "</font>"));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting only hides the keyboard; the filtering already happened as the text
				// changed.
				InputMethodManager imm = (InputMethodManager)getActivity().
						getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if(searchActive) {
					//if search was applied then proceed...
					searchText = newText.toLowerCase(Locale.getDefault());
					categorizeApps(true);
					updateListViews(true);
				}
				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Returning false lets SearchView carry out its normal collapse after the flags
				// are reset.
				searchActive = false;
				searchText = "";
				updateListViews(false);
				return false;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchActive = true;
			}
		});
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		if(currentTab == 0) {
			menu.findItem(R.id.action_move2phone).setVisible(false);
			menu.findItem(R.id.action_move2sd).setVisible(true);
		} else if(currentTab == 1) {
			menu.findItem(R.id.action_move2phone).setVisible(true);
			menu.findItem(R.id.action_move2sd).setVisible(false);
		} else {
			menu.findItem(R.id.action_move2phone).setVisible(false);
			menu.findItem(R.id.action_move2sd).setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	/*
	 * All options on the top (Swipe Menu): Refer to move_apps_toolbar.xml in res/menu folder
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ArrayList<PInfo> temp_info = new ArrayList<PInfo>();

		switch(item.getItemId()) {

			//For move to SD card:
			case R.id.action_move2sd:
				appsQueue = new ArrayList<PInfo>();
				temp_info = new ArrayList<PInfo>(getCurrentFragment().getSelectedItems());
				if(temp_info.size() == 0) {
					Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
				} else {

					for(int i = 0; i < temp_info.size(); i++) {
						appsQueue.add(temp_info.get(i));
					}

					moveSelectedApps = true;
					appsQueueCount = 1;
					// fromResume is true so that cancelling the warning dialog goes straight on to
					// the next queued app.
					checkWarnings(appsQueue.get(0), true);
				}
				break;

			//For move to phone:
			case R.id.action_move2phone:
				appsQueue = new ArrayList<PInfo>();
				temp_info = new ArrayList<PInfo>(getCurrentFragment().getSelectedItems());
				if(temp_info.size() == 0) {
					Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
				} else {
					for(int i = 0; i < temp_info.size(); i++) {
						appsQueue.add(temp_info.get(i));
					}
					moveSelectedApps = true;
					appsQueueCount = 1;
					HomeActivity.showHelpMessage(getString(R.string.move_app_to_phone));
					// The move to the phone happens in the system app details screen; the next app
					// opens when the user comes back.
					HomeActivity.openDetails(appsQueue.get(0).pname, getActivity());
				}
				break;

			//For uninstall
			case R.id.action_uninstall:
				appsQueue = new ArrayList<PInfo>();
				temp_info = new ArrayList<PInfo>(getCurrentFragment().getSelectedItems());
				if(temp_info.size() == 0) {
					Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
				} else {

					for(int i = 0; i < temp_info.size(); i++) {
						appsQueue.add(temp_info.get(i));
					}
					uninstallSelected = true;
					appsQueueCount = 1;
					HomeActivity.uninstallApp(appsQueue.get(0).pname, getActivity());
				}

				break;

			case android.R.id.home:
				clearSearch();
				return true;

			case R.id.action_sortBy: {
				// The saved choice is pre-checked in the dialog; picking the same entry only
				// dismisses it.
				final int sortDefault = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("masorting", 0);
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(getString(R.string.sort_by));
				builder.setSingleChoiceItems(sortingOption, sortDefault, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						if(sortDefault != item) {

							//modify the preferences
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("masorting", item);
							editor.commit();
							// Example: choosing index 3 saves 3, gets AppSortBySizeDesc, re-sorts
							// allApps in place and rebuilds the tab lists from the new order.
							comparator = getComparator(item);

							Collections.sort(allApps, comparator);

							categorizeApps(false);
							updateListViews(false);
						}
						dialogInterface.dismiss();
					}
				});

				final AlertDialog dialog = builder.create();
				dialog.show();

				break;
			}

		} // switch
		return super.onOptionsItemSelected(item);
	}

	/*
	 * This method clears the searches applied
	 */
	public boolean clearSearch() {
		// Returns true only when an active search was collapsed, so the caller can tell whether
		// anything was undone.
		boolean cleared = false;
		if(searchView != null) {
			//collapse the search layout
			if(searchActive) {
				searchView.onActionViewCollapsed();
				searchView.setQuery("", false);
				searchActive = false;
				cleared = true;
			}
		}
		return cleared;
	}

	/**
	 * Finds the visible tab's fragment by the tag "android:switcher:<pager id>:<tab>"; for
	 * example, pager id 42 and tab 1 give "android:switcher:42:1". findFragmentByTag returns null
	 * if that page does not exist yet.
	 */
	public MoveAppsFragment getCurrentFragment() {
		return (MoveAppsFragment)getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + pager.getId() + ":" +
						currentTab);
	}

	/**
	 * Clears selections on tab positions 0 to 2, skipping pages whose fragment or adapter does not
	 * exist yet.
	 */
	public void clearTabsSelection() {
		MoveAppsFragment tempFragment = (MoveAppsFragment)getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + pager.getId() + ":" +
						0);
		if(tempFragment != null && tempFragment.itemsAdapter != null) {
			tempFragment.itemsAdapter.clearSelections();
		}
		MoveAppsFragment tempFragment1 = (MoveAppsFragment)getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + pager.getId() + ":" +
						1);
		if(tempFragment1 != null && tempFragment1.itemsAdapter != null) {
			tempFragment1.itemsAdapter.clearSelections();
		}
		MoveAppsFragment tempFragment2 = (MoveAppsFragment)getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + pager.getId() + ":" +
						2);
		if(tempFragment2 != null && tempFragment2.itemsAdapter != null) {
			tempFragment2.itemsAdapter.clearSelections();
		}
	}

	/**
	 * Clears the selections of all tabs when multi-select is active
	 */
	public boolean clearSelections() {
		// Returns true when multi-select was active and selections were cleared, and false when
		// there was nothing to clear.
		boolean selected = false;
		if(activatedMultiSelect) {
			clearTabsSelection();
			selected = true;
		}
		return selected;
	}

	/**
	 * Continues a pending move/uninstall queue, otherwise reloads the application data
	 */
	public void onResumeMethods() {
		// Example with three selected apps: the menu handles entry 0 and sets the count to 1. The
		// next resume handles entry 1 (count 2) and the one after handles entry 2 (count 3). On
		// the third resume 3 equals the size, so the queue is reset and the code falls through to
		// a full reload.
		if(moveSelectedApps) {
			if(appsQueueCount < appsQueue.size()) {
				PInfo temp = appsQueue.get(appsQueueCount);
				// On tab 0 the queue is moving apps to SD, which goes through the warning check;
				// otherwise each app's details screen is opened for a move to the phone.
				if(currentTab == 0) {
					checkWarnings(temp, true);
				} else {
					HomeActivity.showHelpMessage(getString(R.string.move_app_to_phone));
					HomeActivity.openDetails(temp.pname, getActivity());
				}
				appsQueueCount++;
				// Returns early so no reload runs while apps are still queued.
				return;
			} else {
				moveSelectedApps = false;
				appsQueueCount = 0;
				appsQueue = new ArrayList<PInfo>();
				clearTabsSelection();
				//complete
			}
		} else if(uninstallSelected) {
			if(appsQueueCount < appsQueue.size()) {
				PInfo temp = appsQueue.get(appsQueueCount);
				HomeActivity.uninstallApp(temp.pname, getActivity());
				appsQueueCount++;
				return;
			} else {
				uninstallSelected = false;
				appsQueueCount = 0;
				appsQueue = new ArrayList<PInfo>();
				clearTabsSelection();
				//complete
			}
		}

		fromResume = true;
		pager_id = pager.getId();

		if(showLoader) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.please_wait_loading));
			dialog.setCancelable(false);
			try {
				// Dismissing a dialog that was just created has no effect; any failure in showing
				// it is ignored.
				dialog.dismiss();
				dialog.show();
			} catch(Exception e) {
			}
			showLoader = false;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference holds the number as a string, with "2" as its default.
		showMoveWarning = Integer.parseInt(prefs.getString("showMoveWarning", "2"));
		hideIgnored = prefs.getBoolean("hideIgnored", false);
		showFloatingView = prefs.getBoolean("floatingView", true);

		//do in a background thread
		new Thread() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				try {
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					showActualSize = prefs.getBoolean("showActualSize", true);
					// getInstalledApps reads the old tempApps for selection flags before this
					// assignment replaces it.
					tempApps = getInstalledApps(true);
					// apps and allApps become separate lists holding the same PInfo objects, so a
					// size written to an object later shows in both.
					final ArrayList<PInfo> tempTempApps = new ArrayList<PInfo>(tempApps);
					Collections.sort(tempTempApps, comparator); //sort tempApps based on preferences selected by user

					apps = new ArrayList<PInfo>(tempTempApps); //list of applications
					allApps = new ArrayList<PInfo>(tempTempApps); //backup
					sizeOnSD = prefs.getBoolean("sizeOnSD", false);
					totalCache = 0;
					if(searchActive && searchText.compareTo("") != 0 && searchView != null) {
						//if search was applied then proceed...
						categorizeApps(true);
					} else {
						categorizeApps(false);
					}
					// This first publish uses apk sizes or sizes measured on earlier loads, so the
					// lists appear before any size callbacks arrive.
					messageHandler.sendEmptyMessage(3);
					int apiLevel = Build.VERSION.SDK_INT;

					if(showActualSize) {
						// callbacks arrive in any order and on binder threads: each writes to its own app,
						// and the last one to arrive, or a failed request, publishes
						final int[] sizesLeft = { allApps.size() };
						for(int i = 0; i < allApps.size(); i++) {
							final PInfo app = allApps.get(i);
							final PackageManager pm = getActivity().getPackageManager();
							final IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
								@Override
								public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
									synchronized (sizesLeft) {
										if (pStats != null) {
											// Example: code 10 MB, data 4 MB and cache 2 MB give
											// 16 MB; with sizeOnSD on API 14 and above, the five
											// external parts are added as well.
											long appSize = pStats.codeSize + pStats.dataSize + pStats.cacheSize;
											//external sizes are only available on Android v4.0 and above
											if(sizeOnSD && apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
												appSize += pStats.externalCacheSize + pStats.externalCodeSize + pStats.externalDataSize + pStats.externalMediaSize + pStats.externalObbSize;
											}
											// Writes into the PInfo object that all the lists
											// share, so the new size shows even before the
											// recategorize below.
											app.codeSize = appSize;
											totalCache += pStats.cacheSize;
											actualSizeMap.put(pStats.packageName, appSize);
										}
										if(--sizesLeft[0] == 0) {
											// From here on apps and allApps are the same list
											// object.
											apps = allApps;

											if(searchActive && searchText.compareTo("") != 0 && searchView != null) {
												//if search was applied then proceed...
												categorizeApps(true);
											} else {
												categorizeApps(false);
											}
											messageHandler.sendEmptyMessage(3);
										}
									}
								}
							};
							try {
								// getPackageSizeInfo is looked up by name with a (String,
								// IPackageStatsObserver) signature. A missing method or a refused
								// call is sent to the observer as a failure, so the counter still
								// reaches zero.
								Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
								getPackageSizeInfo.invoke(pm, app.pname, observer);
							}catch (Exception e){
								//failed to get package information
								observer.onGetStatsCompleted(null, false);
							}
						}
					} else {

						if(searchActive && searchText.compareTo("") != 0 && searchView != null) {
							//if search was applied then proceed...
							categorizeApps(true);
						} else {
							categorizeApps(false);
						}
						messageHandler.sendEmptyMessage(3);
					}

				}catch (Exception e){
					// the handler still takes down the loading dialog
					messageHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/*
	 * Unregister a register Broadcast receiver
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// unregisterReceiver throws if the receiver was never registered, for example when
		// registration failed in onResume, so the exception is ignored.
		try {
			getActivity().unregisterReceiver(refreshListener);
		} catch(Exception e) {
		}
		super.onPause();
	}

	//Reloads the application data when a refresh broadcast is received
	private class RefreshListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the cache-cleared toast once per setting of the flag before reloading.
			if(cacheCleared) {
				Toast.makeText(getActivity(), getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
				cacheCleared = false;
			}
			//Refresh Fragments
			onResumeMethods();
		}
	}

	/**
	 * This method sends a broadcast to reload most of the applications information
	 */
	public static void CallRefreshBroadcast(final Context context) {
		// Only an instance that is currently resumed has the receiver registered, so only that one
		// reloads.
		final Intent broadcast = new Intent();
		broadcast.setAction(MoveApps.BROADCAST_ACTION);
		context.sendBroadcast(broadcast);
	}

	/** The maximum allowed icon size on screen **/
	public static float iconMaxWidth;
	public static float iconMaxHeight;


	/** Sets the maximum icon size based on the screen density. **/
	public void SetIconSizeBasedOnDPI() {
		SetIconSizeBasedOnDPI(this.getActivity());
	}

	/** Sets the maximum icon size based on the screen density. **/
	public static void SetIconSizeBasedOnDPI(final Context context) {
		// Density buckets map to icon limits: low 36, medium 48, high 72, xhigh 96 (API 9 and
		// above), xxhigh 144 (API 16 and above). Any other density gets 72; for example 320 dpi
		// gives 96.
		final int dens = context.getResources().getDisplayMetrics().densityDpi;


		final int sdk_int = Build.VERSION.SDK_INT;

		if(dens == DisplayMetrics.DENSITY_LOW) {
			iconMaxWidth = 36;
			iconMaxHeight = 36;
		} else if(dens == DisplayMetrics.DENSITY_MEDIUM) {
			iconMaxWidth = 48;
			iconMaxHeight = 48;
		} else if(dens == DisplayMetrics.DENSITY_HIGH) {
			iconMaxWidth = 72;
			iconMaxHeight = 72;
		} else if(sdk_int >= Build.VERSION_CODES.GINGERBREAD && dens == DisplayMetrics.DENSITY_XHIGH) {
			iconMaxWidth = 96;
			iconMaxHeight = 96;
		} else if(sdk_int >= Build.VERSION_CODES.JELLY_BEAN && dens == DisplayMetrics.DENSITY_XXHIGH) {
			iconMaxWidth = 144;
			iconMaxHeight = 144;
		} else {
			iconMaxWidth = 72;
			iconMaxHeight = 72;
		}

	}

	/** Refreshes all the list views. **/
	private void refreshListViews(boolean isSearch) {
		// Gives each existing tab fragment its list (0 gets apps_movable, 1 gets apps_sd, 2 gets
		// apps_phone) and lets it update its empty state; pages not yet created are skipped.
		final MoveAppsFragment f1 = (MoveAppsFragment)getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + pager.getId() + ":" +
						0);
		final MoveAppsFragment f2 = (MoveAppsFragment)getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + pager.getId() + ":" +
						1);
		final MoveAppsFragment f3 = (MoveAppsFragment)getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + pager.getId() + ":" +
						2);

		if(f1 != null && f1.itemsAdapter != null) {
			f1.itemsAdapter.itemsChanged(apps_movable);
			f1.checkForEmpty();
		}
		if(f2 != null && f2.itemsAdapter != null) {
			f2.itemsAdapter.itemsChanged(apps_sd);
			f2.checkForEmpty();
		}
		if(f3 != null && f3.itemsAdapter != null) {
			f3.itemsAdapter.itemsChanged(apps_phone);
			f3.checkForEmpty();
		}

	}

	/**
	 * This method builds the list of installed packages that have a launch activity.
	 *
	 * @param getSysPackages - currently unused
	 */
	@SuppressLint("NewApi")
	private ArrayList<PInfo> getInstalledApps(final boolean getSysPackages) {
		final ArrayList<PInfo> res = new ArrayList<PInfo>();
		final List<PackageInfo> packs = this.getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_RECEIVERS);
		final String data = ReadSettings(getActivity(), "ignoreList"); //saved data containing the packages that are to be ignored
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		for(int i = 0; i < packs.size(); i++) {
			final PackageInfo p = packs.get(i);

			final ApplicationInfo appInfo = p.applicationInfo;

			//only packages that have a launch activity are listed
			if(this.getActivity().getPackageManager().getLaunchIntentForPackage(p.packageName) != null) {
				final PInfo newInfo = new PInfo();

				//check for boot permission:
				final String[] pkg_permission = p.requestedPermissions;
				if(pkg_permission != null) {
					for(int l = 0; l < pkg_permission.length; l++) {
						// The boot flag is set if any requested permission matches
						// RECEIVE_BOOT_COMPLETED, ignoring case.
						if(pkg_permission[l].compareToIgnoreCase("android.permission.RECEIVE_BOOT_COMPLETED") == 0) {
							newInfo.onboot = true;
						}
					}
				}
				//check for widget:
				final ActivityInfo[] pkg_receivers = p.receivers;
				if(pkg_receivers != null) {
					receiver_loop:
					for(int l = 0; l < pkg_receivers.length; l++) {
						final Bundle pkg_bundle = pkg_receivers[l].metaData;
						if(pkg_bundle != null) {
							final Set<String> arr = pkg_receivers[l].metaData.keySet();
							if(arr != null) {
								for(final String a : arr) {
									// Any receiver with meta-data key "android.appwidget.provider"
									// marks the app as having a widget.
									if(a.compareToIgnoreCase("android.appwidget.provider") == 0) {
										newInfo.widget = true;
										break receiver_loop; //get out as soon as we find a widget
									}
								}
							}
						}
					}
				}

				newInfo.appname = appInfo.loadLabel(this.getActivity().getPackageManager()).toString();
				newInfo.pname = p.packageName;
				newInfo.versionName = p.versionName;
				newInfo.versionCode = p.versionCode;

				try {
					newInfo.icon = this.getActivity().getPackageManager().getApplicationIcon(appInfo);
				}catch (OutOfMemoryError e){
					// Icon decoding that runs out of memory falls back to the default app icon.
					newInfo.icon = getResources().getDrawable(R.drawable.app_default);
				}

				if(checkStringInData(data, newInfo.pname)) {
					newInfo.ignored = true;
				} else {
					newInfo.ignored = false;
				}

				final String appFile = appInfo.sourceDir;
				final File appDir = new File(appFile);
				// The install date is the apk file's last-modified time, which the date
				// comparators use.
				newInfo.installDate = appDir.lastModified();

				newInfo.movable = false;
				newInfo.onSD = false;

				// System apps keep movable and onSD false, so they land in the phone tab.
				if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
					if((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
						newInfo.onSD = true;
					}

					try {
						final Field fld = PackageInfo.class.getField("installLocation");

						int installLoc = fld.getInt(p);
						newInfo.movable = false;
						// Movable means already on external storage, or installLocation is
						// preferExternal or auto. Example: a non-system app with auto that sits
						// internally gets movable true and onSD false, which puts it in
						// apps_movable. Any reflection failure leaves movable false.
						if((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
							newInfo.movable = true;
						} else if(((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
								&&
								(installLoc == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL ||
										installLoc == PackageInfo.INSTALL_LOCATION_AUTO)) {
							newInfo.movable = true;
						}
					} catch(final Throwable e) {
					}
				}

				//calculate the app size: apk size unless the actual size is already known
				if(!prefs.getBoolean("showActualSize", true) || (prefs.getBoolean("showActualSize", true) && actualSizeMap.containsKey(newInfo.pname) == false)) {
					try (FileInputStream in = new FileInputStream(appDir)) {
						newInfo.codeSize = in.getChannel().size();
					} catch(final FileNotFoundException e) {
					} catch(final Exception e) {
					}
				} else if(prefs.getBoolean("showActualSize", true) && actualSizeMap.containsKey(newInfo.pname)) {
					newInfo.codeSize = actualSizeMap.get(newInfo.pname);
				}

				//check for previously saved app selection status:
				if(tempApps != null) {
					// Matches names case-insensitively and removes the match from tempApps, so
					// each old entry passes its selection to one new entry.
					for(int j = 0; j < tempApps.size(); j++) {
						if(tempApps.get(j).pname.compareToIgnoreCase(newInfo.pname) == 0) {
							newInfo.selected = tempApps.get(j).selected;
							tempApps.remove(j);
							break;
						}
					}
				}
				res.add(newInfo);
			}
		}
		return res;
	}

	/**
	 * A null bitmap gives null rather than an empty drawable.
	 */
	public static Drawable Bitmap2Drawable(final Context context, Bitmap bitmap) {
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	/** Resize icon if exceeds the maximum allowed size, otherwise return original **/
	public static Bitmap iconResize(final Drawable dImage) {

		Bitmap bitmapOrig;
		bitmapOrig = drawableToBitmap(dImage);
		if(bitmapOrig != null) {
			int width = bitmapOrig.getWidth();
			int height = bitmapOrig.getHeight();
			if(height <= MoveApps.iconMaxHeight && width <= MoveApps.iconMaxWidth) {
				//Do nothing
			} else {
				final float scaleWidth = MoveApps.iconMaxWidth / width;
				final float scaleHeight = MoveApps.iconMaxHeight / height;
				final Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				// recreate the new Bitmap
				bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0,
								width, height, matrix, true);
			}

		} else {
			return null;
		}
		return bitmapOrig;

	}

	/**
	 * Converts a Drawable to Bitmap, and can handle BitmapDrawables. Returns Null if Drawable is null.
	 */
	public static Bitmap drawableToBitmap(final Drawable drawable) {
		Bitmap bitmap;
		try {
			if(drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable)drawable).getBitmap();
			} else {

				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

				final Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}

			return bitmap;
		} catch(final Exception e) {
		}
		return null;
	}

	/**
	 * Saves a string to a private file.
	 *
	 * @param context - the context from which to reference FileIO
	 * @param data    - the saved string of data
	 * @param file    - the file to save the data
	 */
	public static void WriteSettings(final Context context, final String data, final String file) {
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		try {
			fOut = context.openFileOutput(file, Context.MODE_PRIVATE);
			osw = new OutputStreamWriter(fOut);
			osw.write(data);
			osw.flush();
		} catch(final Exception e) {

		} finally {

			try {
				osw.close();
				fOut.close();
			} catch(final Exception e) {
			}
		}
	}

	/**
	 * Creates the file empty if it is missing, then returns only its first line. A missing, empty
	 * or unreadable file gives an empty string, so stored data must fit on one line.
	 */
	public static String ReadSettings(final Context context, final String file) {
		final File tempFile = context.getFileStreamPath(file);
		if(tempFile.exists() == false) {
			WriteSettings(context, "", file);
		}

		String data;
		FileInputStream fIn = null;
		BufferedReader br = null;
		InputStreamReader isr = null;
		data = null;
		try {
			fIn = context.openFileInput(file);
			isr = new InputStreamReader(fIn);
			br = new BufferedReader(isr);
			/* Read the line from file */
			data = br.readLine();

		} catch(final Exception e) {
		} finally {

			try {
				br.close();
				isr.close();
				fIn.close();
			} catch(final Exception e) {
			}
		}
		if(data == null) {
			data = "";
		}
		return data;
	}

	/** Adds an application to the ignore list **/
	public void addToIgnoreList(final String packageName) {
		addToIgnoreList(packageName, getActivity());
	}

	/** Adds an application to the ignore list **/
	public static void addToIgnoreList(final String packageName, final Context context) {
		final String s = packageName.toLowerCase(Locale.getDefault());
		if(checkInIgnoreList(s, context) == false) {
			String data = ReadSettings(context, "ignoreList");
			if(data == "") {
				data = s;
			} else {
				data += "," + s;
			}
			WriteSettings(context, data, "ignoreList");
		}
	}

	/** Removed an applicaton from the ignore list **/
	public void removeFromIgnoreList(final String packageName) {
		removeFromIgnoreList(packageName, getActivity());
	}

	/** Removed an applicaton from the ignore list **/
	public static void removeFromIgnoreList(final String packageName, final Context context) {
		final String s = packageName.toLowerCase(Locale.getDefault());
		if(checkInIgnoreList(s, context) == true) {
			final String data = ReadSettings(context, "ignoreList");

			// Find the string and remove it and write the file to
			String output = "";
			final String[] pkgs = data.split(",");
			boolean first = false;

			for(int i = 0; i < pkgs.length; i++) {
				if(pkgs[i].compareTo(s) != 0) {
					if(!first) {
						output = pkgs[i];
						first = true;
					} else {
						output += "," + pkgs[i];
					}
				}
			}

			WriteSettings(context, output, "ignoreList");
		}
	}

	/** Checks if a packageName has been contains in the ignore list **/
	public static boolean checkInIgnoreList(final String packageName, final Context context) {
		final String s = packageName.toLowerCase(Locale.getDefault());

		final String data = ReadSettings(context, "ignoreList");

		// Find the string in datum
		final String[] pkgs = data.split(",");

		for(int i = 0; i < pkgs.length; i++) {
			if(pkgs[i].compareTo(s) == 0) {
				return true;

			}
		}

		return false;
	}

	/** see if s2 is an entry of the comma-separated list s1 **/
	public static boolean checkStringInData(final String s1, String s2) {
		s2 = s2.toLowerCase(Locale.getDefault());
		if(s1 != null) {
			if(("," + s1 + ",").indexOf("," + s2 + ",") >= 0) { // a whole entry of the list, not part of one
				return true;
			}
		}
		return false;
	}

	@SuppressLint("NewApi")
	public static PInfo getAppInfo(final ApplicationInfo appInfo, final PackageInfo p, final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final PInfo newInfo = new PInfo();

		//check for boot permission:
		final String[] pkg_permission = p.requestedPermissions;
		if(pkg_permission != null) {
			for(int l = 0; l < pkg_permission.length; l++) {
				if(pkg_permission[l].compareToIgnoreCase("android.permission.RECEIVE_BOOT_COMPLETED") == 0) {
					newInfo.onboot = true;
				}
			}
		}
		//check for widget:
		final ActivityInfo[] pkg_receivers = p.receivers;
		if(pkg_receivers != null) {
			receiver_loop:
			for(int l = 0; l < pkg_receivers.length; l++) {
				final Bundle pkg_bundle = pkg_receivers[l].metaData;
				if(pkg_bundle != null) {
					final Set<String> arr = pkg_receivers[l].metaData.keySet();
					if(arr != null) {
						for(final String a : arr) {
							if(a.compareToIgnoreCase("android.appwidget.provider") == 0) {
								newInfo.widget = true;
								break receiver_loop; //get out as soon as we find a widget
							}
						}
					}
				}
			}
		}

		newInfo.appname = appInfo.loadLabel(context.getPackageManager()).toString();
		newInfo.pname = p.packageName;
		newInfo.versionName = p.versionName;
		newInfo.versionCode = p.versionCode;

		try {
			newInfo.icon = context.getPackageManager().getApplicationIcon(appInfo);
		}catch (OutOfMemoryError e){
			newInfo.icon = context.getDrawable(R.drawable.app_default);
		}

		final String appFile = appInfo.sourceDir;
		final File appDir = new File(appFile);
		newInfo.installDate = appDir.lastModified();

		final int apiLevel = Build.VERSION.SDK_INT;
		newInfo.movable = false;
		newInfo.onSD = false;
		if(apiLevel >= Build.VERSION_CODES.FROYO) {

			if((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
				newInfo.onSD = true;
			}

			try {
				final Field fld = PackageInfo.class.getField("installLocation");

				final int installLoc = fld.getInt(p);
				newInfo.movable = false;
				if((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					newInfo.movable = true;
				} else if(((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
						&&
						(installLoc == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL ||
								installLoc == PackageInfo.INSTALL_LOCATION_AUTO)) {
					newInfo.movable = true;
				}
			} catch(final Throwable e) {
			}
		}

		//calculate the app size:
		if(!prefs.getBoolean("showActualSize", true)) {
			try (FileInputStream in = new FileInputStream(appDir)) {
				newInfo.codeSize = in.getChannel().size();
			} catch(final FileNotFoundException e) {
				e.printStackTrace();
			} catch(final Exception e) {
			}
		}

		return newInfo;
	}

	/**
	 * Maps the saved sort index to a comparator and also stores it in the static comparator field.
	 * Indexes 0 to 5 are name, size and date, each ascending then descending, and any other value
	 * gives name ascending.
	 */
	public Comparator<PInfo> getComparator(final int num) {

		switch(num) {
			case 0:
				comparator = new AppSortByNameAsc();
				break;
			case 1:
				comparator = new AppSortByNameDesc();
				break;
			case 2:
				comparator = new AppSortBySizeAsc();
				break;
			case 3:
				comparator = new AppSortBySizeDesc();
				break;
			case 4:
				comparator = new AppSortByDateAsc();
				break;
			case 5:
				comparator = new AppSortByDateDesc();
				break;
			default:
				comparator = new AppSortByNameAsc();
				break;
		}

		return comparator;
	}

	/**
	 * Function to check for warnings for apps like widget and onboot app types.
	 * Shows a dialog for warnings and links to AppDetails activity.
	 * When fromResume is set, cancelling the dialog continues the pending queue.
	 */
	public void checkWarnings(final PInfo appInfo, boolean fromResume) {
		final Dialog dialog = checkWarnings(appInfo, fromResume, getActivity(), false);
		if(dialog != null) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if(fromResume) {
						onResumeMethods();
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Function to check for warnings for apps like widget and onboot app types.
	 * Builds a dialog for warnings and links to AppDetails activity.
	 * If showDialog is set the dialog is shown here and null is returned,
	 * otherwise the dialog is returned to the caller.
	 */
	public static Dialog checkWarnings(final PInfo appInfo, final boolean fromResume, final Context context, boolean showDialog) {

		// Warns only for apps that are movable, still on the phone, and have a boot receiver or a
		// widget, and only when the warning preference is 2; otherwise the details screen opens
		// directly.
		if(appInfo.movable && !appInfo.onSD && (appInfo.onboot || appInfo.widget) && showMoveWarning == 2) {
			final String packageNameFinal = appInfo.pname;
			final Dialog warningDialog = new Dialog(context, R.style.DialogTheme);
			warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			warningDialog.setContentView(R.layout.warning);
			warningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			warningDialog.setCancelable(true);

			final TextView warningInfo = (TextView)warningDialog.findViewById(R.id.warningInfo);
			final Button positiveButton;
			final Button negativeButton;
			// On API 14 and above the Yes action and label go to the layout's "no" view and No
			// goes to its "yes" view, which swaps where the two buttons appear.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				positiveButton = (Button)warningDialog.findViewById(R.id.no);
				negativeButton = (Button)warningDialog.findViewById(R.id.yes);
			} else {
				positiveButton = (Button)warningDialog.findViewById(R.id.yes);
				negativeButton = (Button)warningDialog.findViewById(R.id.no);
			}
			positiveButton.setText(R.string.yes);
			negativeButton.setText(R.string.no);


			final String warning_final = String.format(context.getResources().getString(R.string.warning_final), appInfo.appname);

			// Example: an app with both flags gets two dash-prefixed lines, a blank line, then the
			// final warning with the app name filled in.
			if(appInfo.widget && appInfo.onboot) {
				warningInfo.setText("- " + context.getResources().getString(R.string.warning_widget) + "\n- " + context.getResources().getString(R.string.warning_onboot) + "\n\n" + warning_final);
			} else if(appInfo.widget) {
				warningInfo.setText(context.getResources().getString(R.string.warning_widget) + "\n\n" + warning_final);
			} else if(appInfo.onboot) {
				warningInfo.setText(context.getResources().getString(R.string.warning_onboot) + "\n\n" + warning_final);
			}

			//attach a listener to check for every click
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HomeActivity.showHelpMessage(context.getString(R.string.move_app_to_sd));
					HomeActivity.openDetails(packageNameFinal, context);
					// Dismissing rather than cancelling means the cancel listener does not fire;
					// the queue goes on when the user comes back from the details screen.
					warningDialog.dismiss();
				}
			});
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling fires the cancel listener, which in a queued move skips this app
					// and goes on to the next one.
					warningDialog.cancel();
				}
			});

			if(showDialog) {
				warningDialog.show();
				return null;
			}

			return warningDialog;
		} else {
			HomeActivity.showHelpMessage(context.getString(R.string.move_app_to_sd));
			HomeActivity.openDetails(appInfo.pname, context);
		}
		return null;
	}

	/**
	 * This method categorizes apps into movable apps, sd_apps, all-apps and phone-apps
	 */
	private void categorizeApps(boolean isSearch) {
		apps_movable = new ArrayList<PInfo>();
		apps_phone = new ArrayList<PInfo>();
		apps_sd = new ArrayList<PInfo>();
		apps_all = new ArrayList<PInfo>();

		final Locale defaultLocale = Locale.getDefault();
		if(allApps != null) {
			for(int i = 0; i < allApps.size(); i++) {
				final PInfo app = allApps.get(i);
				if(isSearch && searchText != null) {
					if(app.appname.toLowerCase(defaultLocale).contains(searchText) == false) {
						continue;
					}
				}
				//always add to all apps list
				app.oldID = i;
				if(app.onSD == false && app.movable == true && (app.ignored == false || hideIgnored == false)) {
					apps_movable.add(app);
				}

				if(app.onSD == true) {
					apps_sd.add(app);
				}
				if(app.onSD == false && app.movable == false) {
					apps_phone.add(app);
				}

				apps_all.add(app);
			}
		}
	}

	private class AppSortByDateDesc implements Comparator<PInfo> {
		@Override
		public int compare(final PInfo o1, final PInfo o2) {
			// Wrapping the install times in Date compares their millisecond values; for example,
			// 2000 sorts before 5000 in ascending order.
			final Date d1 = new Date(o1.installDate);
			final Date d2 = new Date(o2.installDate);
			return d2.compareTo(d1);
		}
	}

	private class AppSortByDateAsc implements Comparator<PInfo> {
		@Override
		public int compare(final PInfo o1, final PInfo o2) {
			final Date d1 = new Date(o1.installDate);
			final Date d2 = new Date(o2.installDate);
			return d1.compareTo(d2);
		}
	}

	private class AppSortBySizeDesc implements Comparator<PInfo> {
		@Override
		public int compare(final PInfo o1, final PInfo o2) {
			// Uses codeSize, which holds either the apk size or the measured size depending on
			// settings.
			return Long.compare(o2.codeSize, o1.codeSize);
		}
	}

	private class AppSortBySizeAsc implements Comparator<PInfo> {
		@Override
		public int compare(final PInfo o1, final PInfo o2) {
			return Long.compare(o1.codeSize, o2.codeSize);
		}
	}

	private class AppSortByNameDesc implements Comparator<PInfo> {
		@Override
		public int compare(final PInfo o1, final PInfo o2) {
			// Case-insensitive, so "alpha" and "Beta" sort as a, b in ascending order.
			return o2.appname.compareToIgnoreCase(o1.appname);
		}
	}

	private class AppSortByNameAsc implements Comparator<PInfo> {
		@Override
		public int compare(final PInfo o1, final PInfo o2) {
			return o1.appname.compareToIgnoreCase(o2.appname);
		}
	}

}
