/*
 * Lists installed apps ranked by a per-app number: bytes sent plus received (tab 0) or storage
 * size (tab 1), while a third spinner entry opens the system battery-usage screen and snaps the
 * spinner back. Loading runs on a background thread that fills the static allApps and then posts
 * message 3 to messageHandler, which on the main thread sorts descending, filters by search text
 * into apps, hands that list to the adapter and dismisses the progress dialog. For sizes,
 * per-package stats arrive through asynchronous observer callbacks; the last one copies the
 * collected sizes into actualSizeMap and posts message 3 again so the list re-sorts. A multi-app
 * uninstall advances one package per resume through onResumeMethods. Most state sits in static
 * fields shared by every instance.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.internal.widget.TintSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The navigation listener is only a stub that returns true; tab switching is handled by the
 * spinner listeners set up in onCreateView.
 */
@SuppressWarnings("deprecation")
public class AppsByUsage extends Fragment implements ActionBar.OnNavigationListener
{
	// [ArrayList of PInfo]s
	public static ArrayList<PInfo> allApps, apps;
	/**
	 * Shared by both loaders; replaced only when showLoader is true, and dismissed by message 3
	 * while appNewInstance is set.
	 */
	public static ProgressDialog dialog;
	public static ArrayList<String> processQueue = new ArrayList<String>();
	public static int processQueueCount = 0;
	public static String processName = "";

	/**
	 * Package name to size in bytes, replaced as a whole once every size callback of a load has
	 * arrived; on tab 1 the comparator prefers it over codeSize.
	 */
	public static Map<String, Long> actualSizeMap = new HashMap<String, Long>();
	/**
	 * Written from binder callbacks under the sizesLeft lock, then copied into actualSizeMap; a
	 * new map is created at the start of each load.
	 */
	public Map<String, Long> tempSizeMap = new HashMap<String, Long>();

	/**
	 * appNewInstance tells the next message 3 to dismiss the dialog once; it is set in
	 * onCreateView and whenever a loader shows a dialog.
	 */
	public static boolean appNewInstance=false, fromSettings = false;
	/**
	 * Set when the stored versionAbU preference differs from the current version code; the next
	 * message 3 shows the help text and clears it.
	 */
	private static boolean firstRun = false;

	/**
	 * True from the search icon click until the view closes or clearSearch runs; text changes are
	 * ignored while it is false.
	 */
	public static boolean searchActive = false;
	public static boolean activatedMultiSelect = false;
	/**
	 * currTab picks the loader on resume and the comparator's key; lastTab lets the battery entry
	 * restore the previous selection.
	 */
	public static int currTab = 0, lastTab = 0;

	/**
	 * Uninstall queue: appsQueueCount is the index of the next app to hand off, and
	 * uninstallSelected keeps onResumeMethods stepping through the queue.
	 */
	public static ArrayList<PInfo> appsQueue = new ArrayList<PInfo>();
	public static int appsQueueCount = 0;
	public static boolean uninstallSelected = false;

	// views
	AppsByUsageAdapter adapter;
	TextView emptyView;
	RecyclerView listView;
	TintSpinner mSpinner;
	Toolbar mToolbar;
	CharSequence[] spinnerTitles = null;
	public SearchView searchView;

	// Strings
	public String searchText = "";

	// boolean
	private boolean reload = true;

	// Broadcast Management
	private RefreshListener refreshListener = new RefreshListener();
	/**
	 * The action RefreshListener is registered for, only between onResume and onPause.
	 */
	public static String BROADCAST_ACTION = "com.tornerix.moveapps.refreshAppsByUsage";

	// Handlers
	private Handler messageHandler = new Handler() {
		// A no-argument Handler binds to the looper of the thread that creates the fragment, so
		// list swaps happen there; message 3 is the only code handled, posted by loaders, size
		// callbacks and search changes.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 3:
					try {
						// Filters only when a search is open with non-empty text and the view
						// exists; otherwise apps becomes a copy of the whole sorted list.
						if (AppsByUsage.searchActive && searchText.compareTo("") != 0 && searchView != null) {
							updateListViews(true);
						} else {
							updateListViews(false);
						}
						// apps was just replaced by a new list object, so the adapter is handed it
						// rather than only notified.
						adapter.itemsChanged(apps);
						checkForEmpty();

						// On the size tab message 3 arrives twice; the flag is cleared after the
						// first, so only the first tries to dismiss, and a failing dismiss is
						// swallowed.
						if (appNewInstance) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
							appNewInstance = false;
						}
						if (fromSettings) {
							fromSettings = false;
						}
						if (firstRun) {
							HomeActivity.firstLaunchAbout(getActivity(), R.string.apps_by_usage, R.string.apps_by_usage_help);
							firstRun = false;
						}
					} catch (Exception ignored) {
					}
					break;
			}
		}
	};


	/**
	 * Builds the list, the empty view and the tab spinner and records a first run; loading itself
	 * happens in the spinner callback and in onResumeMethods.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.apps_by_usage, null);
		((HomeActivity)getActivity()).getSupportActionBar().setTitle("");

		// Fresh empty lists, so the adapter shows no rows until a load posts message 3.
		allApps=new ArrayList<PInfo>();
		apps=new ArrayList<PInfo>();

		emptyView = (TextView) view.findViewById(R.id.empty_view);
		listView = (RecyclerView) view.findViewById(R.id.listView);
		spinnerTitles = getResources().getStringArray(R.array.apps_by_usage);

		List<String> listValues = new ArrayList<String>();
		for (CharSequence s : spinnerTitles) {
			listValues.add(s.toString());
		}

		// On newer levels the layout's own spinner is reused; below level 11 a TintSpinner is
		// created and added to the toolbar, and onDestroy removes it again.
		if (!HomeActivity.isBelowLevel11) {
			final Spinner spinner = (Spinner)  getActivity().findViewById(R.id.spinner);
			spinner.setVisibility(View.VISIBLE);
			SpinnerCustomAdapter spinnerAdapter = new SpinnerCustomAdapter();
		    spinnerAdapter.addItems(listValues);
			spinner.setAdapter(spinnerAdapter);

			spinner.setOnItemSelectedListener(
			        new AdapterView.OnItemSelectedListener() {
			            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						public void onItemSelected(AdapterView<?> parent,
			                    View view, int position, long id) {
			                // Get select item
			            	currTab=position;
			              	// Positions 0 and 1 reload their list with a dialog. reload is false
			              	// only right after the battery entry forced the selection back: on tab
			              	// 1, choosing entry 2 opens the battery screen, sets reload false and
			              	// selects 1, and the callback for that selection finds reload false,
			              	// skips the reload and rearms it.
			              	if(position == 0) {
				            	if (reload) {
				            		clearSearch();
				            		getAppsListByDataUsage(true);
				            		listView.scrollToPosition(0);
				            		adapter.clearSelections();
				            	} else {
				            		reload=true;
				            	}
				            } else if(position == 1) {
				            	if (reload) {
				            		clearSearch();
				            		getAppsListBySize(true);
				            		listView.scrollToPosition(0);
				            		adapter.clearSelections();
				            	} else {
				            		reload=true;
				            	}
				            } else {
				            	// Starts the battery usage screen only if some activity resolves
				            	// the intent, then reverts the spinner to the previous tab.
				            	Intent power_intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
					        	ResolveInfo ri = getActivity().getPackageManager().resolveActivity(power_intent, 0);
					        	if (ri != null) {
					        		startActivity(power_intent);
					        	}
					        	reload=false;
					        	spinner.setSelection(lastTab);
				            }
			              	lastTab=position;
			            }

			            public void onNothingSelected(AdapterView<?> parent) {
			                // Do nothing.
			            }
			        });
		} else {
			mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
			mSpinner = new TintSpinner(getActivity());
			SpinnerCustomAdapter spinnerAdapter = new SpinnerCustomAdapter();
			spinnerAdapter.addItems(listValues);
			mSpinner.setAdapter(spinnerAdapter);
			// Removes the spinner's own background so it sits flat on the toolbar.
			mSpinner.setBackgroundResource(0);
			mSpinner.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
												   View view, int position, long id) {
							// Get select item
							currTab=position;
							// Same tab logic as the other branch, acting on mSpinner.
							if(position == 0) {
								if (reload) {
									clearSearch();
									getAppsListByDataUsage(true);
									listView.scrollToPosition(0);
									adapter.clearSelections();
								} else {
									reload=true;
								}
							} else if(position == 1) {
								if (reload) {
									clearSearch();
									getAppsListBySize(true);
									listView.scrollToPosition(0);
									adapter.clearSelections();
								} else {
									reload=true;
								}
							} else {
								Intent power_intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
								ResolveInfo ri = getActivity().getPackageManager().resolveActivity(power_intent, 0);
								if (ri != null) {
									startActivity(power_intent);
								}
								reload=false;
								mSpinner.setSelection(lastTab);
							}
							lastTab=position;
						}

						public void onNothingSelected(AdapterView<?> parent) {
							// Do nothing.
						}
					});
			mToolbar.addView(mSpinner);
		}

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());   // create Layout Manager
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.scrollToPosition(0);
		listView.setLayoutManager(layoutManager);
		listView.setHasFixedSize(true);

		// The adapter starts on the empty apps list; later lists arrive through itemsChanged in
		// message 3.
		adapter = new AppsByUsageAdapter(apps);
		listView.setAdapter(adapter);

		checkForEmpty();

		appNewInstance=true;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The help therefore shows once per install and once after each version change; commit
		// writes the new value synchronously.
		if (prefs.getInt("versionAbU", 0) != HomeActivity.CURRENT_VERSION_CODE) { // App's First Run
			firstRun=true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("versionAbU", HomeActivity.CURRENT_VERSION_CODE);
			editor.commit();
		}

		setHasOptionsMenu(true);

		return view;
	}

	/**
	 * Shows exactly one of the empty view and the list, by the adapter's count; called after every
	 * list swap.
	 */
	public void checkForEmpty() {
		if (adapter.getItemCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Registration pairs with the unregister in onPause; a failing register is ignored.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// for broadcast managing (refreshing AppListings)
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BROADCAST_ACTION);
			getActivity().registerReceiver(refreshListener, intentFilter);
		} catch (Exception ignored) {
		}

		onResumeMethods();
	}

	/**
	 * Shared by onResume and the refresh broadcast: shows the spinner, advances any uninstall
	 * queue, and otherwise reloads the current tab without a dialog.
	 */
	public void onResumeMethods() {
		if (HomeActivity.isBelowLevel11) {
			if (mToolbar != null && mSpinner != null) {
				mSpinner.setVisibility(View.VISIBLE);
			}
		} else {
			Spinner spinner = (Spinner)  getActivity().findViewById(R.id.spinner);
			spinner.setVisibility(View.VISIBLE);
		}

		// Each resume hands off the next queued app and returns, so lists are not reloaded
		// mid-queue. With three selected apps the menu hands off index 0, two resumes hand off 1
		// and 2, and the fourth resume finds count 3 equal to size and resets queue and
		// selections.
		if (uninstallSelected) {
			if (appsQueueCount < appsQueue.size()) {
				PInfo temp = appsQueue.get(appsQueueCount);
				HomeActivity.uninstallApp(temp.pname, getActivity());
				appsQueueCount++;
				return;
			}
			uninstallSelected = false;
			appsQueueCount=0;
			appsQueue = new ArrayList<PInfo>();
			adapter.clearSelections();
		}

		// Reloads silently; notifyDataSetChanged redraws the current list now, and message 3 later
		// swaps in the new one. No other tab value reloads.
		if (currTab == 0) { // stale data
			getAppsListByDataUsage(false);
			adapter.notifyDataSetChanged();
		} else if (currTab == 1) { // stale data
			getAppsListBySize(false);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Counts a package as system if it offers a home-screen activity or if its first signature
	 * equals the first signature of the "android" package; NameNotFoundException yields false.
	 * Both list builders fetch packages with GET_SIGNATURES, which the signature check needs.
	 */
	private boolean isThisASystemPackage(PackageInfo mPackageInfo) {
		boolean isSysPackage = false;
		try {
			PackageManager mPm = getActivity().getPackageManager();
			// get home launcher package names.
			Intent mIntent = new Intent(Intent.ACTION_MAIN);
			mIntent.addCategory(Intent.CATEGORY_HOME);
			mIntent.setPackage(mPackageInfo.packageName);
			List<ResolveInfo> homes = mPm.queryIntentActivities(mIntent, 0);
			// if the package is listed in launchers, it is treated as a system package.
			if (homes != null && homes.size() > 0) {
				isSysPackage=true;
			} else {
				// The "android" package is the framework itself, so a matching signature means the
				// package is signed with the same key.
				PackageInfo sys = mPm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
				isSysPackage = (mPackageInfo != null && mPackageInfo.signatures != null &&
						sys.signatures[0].equals(mPackageInfo.signatures[0]));
			}
		} catch (PackageManager.NameNotFoundException e) {
			isSysPackage = false;
		}
		return isSysPackage;
	}

	/**function to getDataUsageAppsList for all apps by DataUsage**/
	public ArrayList<PInfo> getDataUsageAppsList(){
		// Unlike getInstalledApps, FLAG_SYSTEM packages are kept here; only those
		// isThisASystemPackage rejects are dropped.
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		long tx;
		long rx;
		List<PackageInfo> packs = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
		for(int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			ApplicationInfo appInfo = p.applicationInfo;
			PInfo newInfo = new PInfo();
			newInfo.appname = appInfo.loadLabel(getActivity().getPackageManager()).toString();
			newInfo.pname = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			// Loading many icons can run out of memory; the default drawable is used for that app
			// instead.
			try {
				newInfo.icon = appInfo.loadIcon(getActivity().getPackageManager());
			} catch(OutOfMemoryError e) {
				newInfo.icon = getResources().getDrawable(R.drawable.app_default);
			}
			newInfo.apkFilePath = new File(appInfo.sourceDir).getAbsolutePath();
			String appFile = appInfo.sourceDir;
			File appDir = new File(appFile);
			// installDate is the APK file's modification time.
			newInfo.installDate = appDir.lastModified();
			newInfo.onSD = false;

			if (!isThisASystemPackage(p)) {
				// TrafficStats counts per uid, so packages sharing a uid report the same totals;
				// where unsupported each call returns -1, giving a sum of -2.
				tx = TrafficStats.getUidTxBytes(appInfo.uid);
				rx = TrafficStats.getUidRxBytes(appInfo.uid);

				newInfo.dataRecv = rx;
				newInfo.dataSent = tx;
				// codeSize holds the tab 0 sort key: 3 MB sent and 7 MB received rank as 10 MB.
				newInfo.codeSize = tx + rx;

				res.add(newInfo);
			}
		}
		return res;
	}

	/**function to get data usage for user applications, and show list**/
	public void getAppsListByDataUsage(final boolean showLoader){
		// With showLoader a new dialog replaces the static one and appNewInstance arms its
		// dismissal; resume and broadcast reloads pass false and refresh without one.
		if(showLoader){
			appNewInstance=true;
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);

			try {
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				dialog.show();
			} catch(Exception e) {
			}
		}


		// The package scan runs off the main thread; allApps is assigned before message 3 is sent
		// so the handler sorts the new list.
		Thread loadApps=new Thread(new Runnable() {
			public void run() {
				try{
					allApps=getDataUsageAppsList();
					messageHandler.sendEmptyMessage(3);

	            	// Empties both size maps, so a later switch to tab 1 first sorts by APK file
	            	// sizes until its own callbacks finish.
	            	tempSizeMap = new HashMap<String, Long>();
					actualSizeMap = new HashMap<String, Long>(tempSizeMap);
				} catch(Exception e) {
					// the handler still takes down the loading dialog
					messageHandler.sendEmptyMessage(3);
				}
			}
		});
		loadApps.start();
	}

	/**function to get size for user applications, and show list**/
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	@SuppressWarnings("unchecked")
	public void getAppsListBySize(final boolean showLoader){
		if(showLoader){
			appNewInstance=true;
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);

			try {
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				dialog.show();
			} catch(Exception e) {
			}
		}


		Thread loadApps=new Thread(new Runnable() {
			public void run() {
				try{
					// This first message shows the list ranked by APK file size; a second follows
					// once all full sizes are in.
					allApps = getInstalledApps();
					messageHandler.sendEmptyMessage(3);

					// sizeOnSD adds the external storage sizes to each total, only on API 14 and
					// up.
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					final boolean sizeOnSD = prefs.getBoolean("sizeOnSD", false);
					tempSizeMap = new HashMap<String, Long>();
					final int apiLevel = Build.VERSION.SDK_INT;

					// callbacks arrive in any order and on binder threads: each writes to its own
					// app, and the last one to arrive publishes
					final int[] sizesLeft = { allApps.size() };
					// sizesLeft starts at the app count and every callback, including the forced
					// ones on failure, decrements it once under its lock; the call that brings it
					// to zero publishes. With no apps no callback runs and no second message is
					// sent.
					for (int i=0; i<allApps.size(); i++) {
						final PInfo app = allApps.get(i);
						final PackageManager pm = getActivity().getPackageManager();
						IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
							@SuppressLint("NewApi")
							@Override
							public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
								synchronized (sizesLeft) {
									if (pStats != null) {
										// Code plus data plus cache: 5 MB code, 20 MB data and 1
										// MB cache give 26 MB.
										long appSize = pStats.codeSize + pStats.dataSize + pStats.cacheSize;
										if (sizeOnSD && apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
											appSize += pStats.externalCacheSize + pStats.externalCodeSize + pStats.externalDataSize + pStats.externalMediaSize + pStats.externalObbSize;
										// Writes codeSize only into the app this observer was made
										// for, and only when the reported name matches it ignoring
										// case.
										if (app.pname.equalsIgnoreCase(pStats.packageName)) {
											app.codeSize = appSize;
									    }
										// Stored under the reported name; the comparator looks
										// sizes up by pname.
										tempSizeMap.put(pStats.packageName, appSize);
									}
									if (--sizesLeft[0] == 0) {
										// A copy, so the map the comparator reads is not the one
										// callbacks write into.
										actualSizeMap = new HashMap<String, Long>(tempSizeMap);
										messageHandler.sendEmptyMessage(3);
									}
								}
							}
						};
						// getPackageSizeInfo is looked up on the runtime class by reflection; if
						// lookup or invoke throws, the observer is called with null so the count
						// still reaches zero.
						try {
							// hidden API, reached through reflection
					    	Method getPackageSizeInfo = pm.getClass().getMethod(
					    		"getPackageSizeInfo", String.class, IPackageStatsObserver.class);
							try{
								getPackageSizeInfo.invoke(pm, app.pname, observer);
							} catch (Exception ignored) {
								observer.onGetStatsCompleted(null, false);
							}
						} catch (Exception ignored) {
							observer.onGetStatsCompleted(null, false);
						}
					}
				} catch(Exception e){
					// the handler still takes down the loading dialog
					messageHandler.sendEmptyMessage(3);
				}
			}
		});
		loadApps.start();
	}

	/*
	 Update ListViews(allApps, apps) from allApps with/without search
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void updateListViews(boolean isSearch) {
		// Sorts allApps in place, descending by the current tab's key, before filtering, so
		// filtered rows keep that order.
		Collections.sort(allApps, new AppSortBySizeDesc());
		Locale defaultLocale= Locale.getDefault();

		if (isSearch) {
			apps = new ArrayList<PInfo>();
			for (int i=0; i<allApps.size(); i++) {
				PInfo app = allApps.get(i);
				// searchText is lowercased on entry and names with the same default locale, so
				// matching ignores case; oldID records the row's index in the sorted full list.
				if (searchText != null && app.appname.toLowerCase(defaultLocale).contains(searchText)) {
					app.oldID=i;
					apps.add(app);
				}
			}
		} else {
			// A new list object, so sorting allApps later does not reorder apps.
			apps = new ArrayList<PInfo>(allApps);
		}
	}

	/**function to get all apps installed in your phone**/
	private ArrayList<PInfo> getInstalledApps() {
		// Keeps packages without FLAG_SYSTEM that also pass isThisASystemPackage, and sets
		// codeSize to the APK's length as a first size until stats callbacks overwrite it.
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		List<PackageInfo> packs = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
		for(int i=0;i < packs.size();i++) {
			PackageInfo p = packs.get(i);
			ApplicationInfo appInfo = p.applicationInfo;
			if ((appInfo.flags&ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
				PInfo newInfo = new PInfo();
				newInfo.appname = appInfo.loadLabel(getActivity().getPackageManager()).toString();
				newInfo.pname = p.packageName;
				newInfo.versionName = p.versionName;
				newInfo.versionCode = p.versionCode;
				try{
					newInfo.icon = appInfo.loadIcon(getActivity().getPackageManager());
				} catch(OutOfMemoryError e) {
					newInfo.icon = getResources().getDrawable(R.drawable.app_default);
				}
				newInfo.apkFilePath = new File(appInfo.sourceDir).getAbsolutePath();
				String appFile = appInfo.sourceDir;
				File appDir = new File(appFile);
				newInfo.installDate = appDir.lastModified();
				newInfo.onSD = false;

				if (!isThisASystemPackage(p)) {
					// FLAG_EXTERNAL_STORAGE marks an app installed on external storage.
					if ((appInfo.flags&ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
						newInfo.onSD = true;
					}
					// The channel size is the APK's byte length; if the file cannot be opened
					// codeSize is left untouched.
					try (FileInputStream in = new FileInputStream(appDir)) {
						newInfo.codeSize = in.getChannel().size();
					} catch(Exception e) {
					}
					res.add(newInfo);
				}
			}
		}
		return res;
	}

	/**
	 * Wires the search view: text changes filter only while searchActive, which the search icon
	 * click sets, and closing clears the text and restores the full list through message 3.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Inflate the App; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.apps_by_usage_toolbar, menu);

		// SearchView
		MenuItem menuItemSearchView = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearchView);

		// The hint is passed as HTML so the font tag can tint it.
		searchView.setQueryHint(Html.fromHtml("<font color = #bac6cb>" + getResources().getString(R.string.search_apps) + "</font>"));

		searchView.setOnQueryTextListener(
				new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						// Submitting only hides the keyboard; filtering already happens on every
						// text change.
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						if (searchActive) {
							// Lowercased once here so updateListViews compares against lowercased
							// names.
							searchText = newText.toLowerCase(Locale.getDefault());
							messageHandler.sendEmptyMessage(3);
						}
						return true;
					}
				});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				searchActive = false;
				searchText = "";
				messageHandler.sendEmptyMessage(3);
				// Returning false lets the SearchView carry out its default close.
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
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uninstall snapshots the selection into appsQueue and hands off the first app at once;
	 * onResumeMethods hands off the rest, one per resume. The home item only collapses an open
	 * search.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled	= true;
		// Handle item selection

		switch (item.getItemId()) {
			case R.id.uninstall:
				if (adapter.getSelectedItemCount() == 0) {
					Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
				} else {
					appsQueue = new ArrayList<PInfo>(adapter.getSelectedItems());
					appsQueueCount = 0;

					PInfo temp = appsQueue.get(appsQueueCount);
					HomeActivity.uninstallApp(temp.pname, getActivity());
					appsQueueCount++;

					uninstallSelected = true;
				}
				handled	= super.onOptionsItemSelected(item);
				break;
			case android.R.id.home:
				clearSearch();
				break;
			default:
				handled	= super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The query is cleared while searchActive is still true, so the text-change listener can still
	 * reset searchText and post message 3; returns true only if a search was open.
	 */
	public boolean clearSearch() {
		boolean returnValue = false;
		if (searchView != null && searchActive) {
			searchView.onActionViewCollapsed();
			searchView.setQuery("", false);
			searchActive = false;
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) { return true; }

	/**
	 * Mirrors onResume; unregistering a receiver that is not registered throws, and that is
	 * swallowed.
	 */
	@Override
	public void onPause() {
		try {
			getActivity().unregisterReceiver(refreshListener);
		} catch (Exception ignored) {
		}
		if (HomeActivity.isBelowLevel11) {
			if (mToolbar != null && mSpinner != null) {
				mSpinner.setVisibility(View.GONE);
			}
		} else {
			Spinner spinner = (Spinner)  getActivity().findViewById(R.id.spinner);
			spinner.setVisibility(View.GONE);
		}
		super.onPause();
	}

	/**
	 * Only the TintSpinner this fragment added to the toolbar is removed; the layout's spinner is
	 * just hidden in onPause.
	 */
	@Override
	public void onDestroy() {
		if (HomeActivity.isBelowLevel11) {
			if (mToolbar != null && mSpinner != null) {
				mToolbar.removeView(mSpinner);
			}
		}
		super.onDestroy();
	}

	/**
	 * Clears row selections only while multi-select is active, and returns whether it did.
	 */
	public boolean clearSelections() {
		if(activatedMultiSelect){
			adapter.clearSelections();
			return true;
		} else {
			return false;
		}
	}

	/* *** Refresh List on Package Remove *** */
	// for Broadcast Management to refresh list. Call if new app is installed/unInstalled
	public static void CallRefreshBroadcast(Context context) {
		// Carries only the action; a resumed AppsByUsage receives it and reruns onResumeMethods,
		// which also continues a pending uninstall queue.
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(BROADCAST_ACTION);
		context.sendBroadcast(broadCastIntent);
	}

	/*************  Broadcast receiver to refresh listview ****************/
	private class RefreshListener extends BroadcastReceiver
	{
		/**
		 * Without a handler argument, registerReceiver delivers onReceive on the main thread, so
		 * the list can be changed here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onResumeMethods();
		}
	}

	/*************  Custom Adapter ****************/
	private class SpinnerCustomAdapter extends BaseAdapter {
	    /**
	     * Holds the R.array.apps_by_usage titles in order; the listeners map positions 0 and 1 to
	     * tabs and later positions to the battery screen.
	     */
	    private List<String> mItems = new ArrayList<String>();

	    public void clear() {
	        mItems.clear();
	    }

	    public void addItem(String yourObject) {
	        mItems.add(yourObject);
	    }

	    public void addItems(List<String> yourObjectList) {
	        mItems.addAll(yourObjectList);
	    }

	    @Override
	    public int getCount() {
	        return mItems.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return mItems.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    // View for the Drop Down 
	    @Override
	    public View getDropDownView(int position, View convertView,
	            ViewGroup parent) {
	        // Recycles a view only if it carries the DROPDOWN tag, since getView inflates a
	        // different layout tagged NON_DROPDOWN.
	        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
	            convertView = getActivity().getLayoutInflater().inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
	            convertView.setTag("DROPDOWN");
	        }

	        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
	        textView.setText(getTitle(position));

	        return convertView;
	    }

	    // View for Action Bar
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
	            convertView = getActivity().getLayoutInflater().inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
	            convertView.setTag("NON_DROPDOWN");
	        }
	        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
	        textView.setText(getTitle(position));
	        return convertView;
	    }

	    private String getTitle(int position) {
	        // Out-of-range positions give an empty title instead of throwing.
	        return position >= 0 && position < mItems.size() ? mItems.get(position) : "";
	    }
	}

	/**
	 * On tab 1 each side's size comes from actualSizeMap when it holds the package, else from
	 * codeSize; other tabs compare codeSize. Larger sorts first, so 40 MB comes before 12 MB, and
	 * ties return 0.
	 */
	class AppSortBySizeDesc implements Comparator<PInfo> {
		/** sort by appsize desc **/

		public int compare(PInfo o1, PInfo o2) {
			int returnVal=0;

			if (currTab==1){
				Long v1, v2;

				if (actualSizeMap.containsKey(o1.pname))
					v1 = actualSizeMap.get(o1.pname);
				else
					v1 = o1.codeSize;

				if (actualSizeMap.containsKey(o2.pname))
					v2 = actualSizeMap.get(o2.pname);
				else
					v2 = o2.codeSize;

				// Compares without subtracting, so large long differences cannot overflow the int
				// result.
				returnVal = v2 > v1 ? 1 : (v2 < v1 ? -1 : 0);
			} else {
				returnVal = o2.codeSize > o1.codeSize ? 1 : (o2.codeSize < o1.codeSize ? -1 : 0);
			}

			return returnVal;
		}
	}
}
