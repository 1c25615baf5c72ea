/*
 * Shows the installed launchable apps in a sortable, searchable list and runs bulk actions on the
 * selected ones: uninstall, APK backup, sharing and clearing all app caches. onResume shows a
 * loading dialog, registers a receiver for BROADCAST_ACTION and calls onResumeMethods. That method
 * scans packages on a worker thread, sorts them into allApps and apps, and posts message 3 so the
 * UI thread hands apps to the adapter. When real sizes are enabled, per-package callbacks fill
 * them in later and post message 3 again. Most list state lives in static fields shared by the
 * worker thread, the size callbacks, the menu actions and the nested backup task.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppManager extends Fragment {
	public static final int INSTALL_LOCATION_AUTO = 0;
	public static final int INSTALL_LOCATION_INTERNAL_ONLY = 1;
	public static final int INSTALL_LOCATION_PREFER_EXTERNAL = 2;
	public static final int INSTALL_LOCATION_UNSPECIFIED = -1;

	/**
	 * Sum of cacheSize reported by the size callbacks during one reload. It is reset at the start
	 * of each reload and zeroed after a cache clear, so it is only meaningful once the size pass
	 * has finished.
	 */
	public long totalCache = 0;

	/**
	 * List the adapter shows, which may be a search-filtered subset of allApps; handlers replace
	 * it with a new list rather than editing it in place.
	 */
	public static ArrayList<PInfo> apps;
	/**
	 * Apps picked for a bulk uninstall or backup, copied from the adapter's selection when the
	 * action starts.
	 */
	public static ArrayList<PInfo> appsQueue;
	/**
	 * Full sorted result of the latest scan; filterApps always builds apps from this list, never
	 * from apps itself.
	 */
	public static ArrayList<PInfo> allApps;
	/**
	 * Result of the latest getInstalledApps call; the next scan reads it to carry each app's
	 * selected flag over to the new PInfo.
	 */
	public static ArrayList<PInfo> tempApps;
	public static ArrayList<PInfo> apps_movable;
	public static ArrayList<PInfo> apps_sd;
	public static ArrayList<PInfo> apps_all;
	public static ArrayList<PInfo> apps_phone;

	public static Boolean sizeOnSD;

	/**
	 * Index of the next entry in appsQueue to uninstall; it is advanced each time one uninstall is
	 * started.
	 */
	public static int appsQueueCount = 0;
	/**
	 * True while a multi-app uninstall is in progress, so that each return to this fragment starts
	 * the next uninstall instead of reloading.
	 */
	public static boolean uninstallSelected = false;
	public static boolean showActualSize = false;
	public static boolean firstRun = false;
	/**
	 * Set by the size pass on the first load so that the next message 3 may offer to clear caches
	 * once totalCache is known.
	 */
	public static boolean showClearCacheDialog = false;
	public static ProgressDialog dialog;
	public static ProgressDialog prProgress;
	public static String BROADCAST_ACTION = "com.tornerix.moveapps.RefreshAppManager";

	/**
	 * Package name to measured size from earlier size callbacks; getInstalledApps reuses these so
	 * a reload keeps real sizes before the new pass reports.
	 */
	public Map<String, Long> actualSizeMap = new HashMap<String, Long>();
	public static Comparator<PInfo> comparator;
	public static boolean activatedMultiSelect = false;
	public static boolean searchActive = false;
	public static boolean cacheCleared = false;
	public static CreateBackup createBackup;

	AppManagerAdapter adapter;
	RecyclerView listView;
	TextView emptyView;
	GestureDetectorCompat gestureDetector;
	int itemCount;

	public static enum ActionType {
		UNINSTALL, SHARE, BACKUP
	}

	public static ActionType actionName;

	public SearchView searchView;

	// Broadcast receiver
	private RefreshListener refreshListener;

	/**
	 * Called to create the fragment's view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.app_manager, null);
		refreshListener = new RefreshListener();

		emptyView = (TextView) view.findViewById(R.id.empty_view);
		listView = (RecyclerView) view.findViewById(R.id.listView);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.scrollToPosition(0);
		listView.setLayoutManager(layoutManager);
		listView.setHasFixedSize(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The stored sort index is mapped by getComparator, which also assigns the static
		// comparator; unknown values fall back to name ascending.
		comparator = getComparator(prefs.getInt("sorting", 0));

		apps = new ArrayList<PInfo>();
		apps_movable = new ArrayList<PInfo>();
		apps_sd = new ArrayList<PInfo>();
		apps_all = new ArrayList<PInfo>();
		apps_phone = new ArrayList<PInfo>();
		tempApps = new ArrayList<PInfo>();
		allApps = new ArrayList<PInfo>();
		appsQueue = new ArrayList<PInfo>();

		// The adapter is given the initial empty list; later lists reach it through
		// adapter.itemsChanged in messageHandler.
		adapter = new AppManagerAdapter(apps);
		listView.setAdapter(adapter);

		// Marks the first load so onResume shows the loading dialog and the size pass may queue
		// the cache prompt.
		firstRun = true;
		// A new fragment's search view starts closed, so reloads have no query to reapply.
		searchActive = false;
		setHasOptionsMenu(true);

		return view;
	}

	/**
	 * Shows the empty-state text in place of the list when the adapter holds no rows, and the list
	 * otherwise; called after every adapter update in message 3.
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing this lets later first loads queue the clear-cache prompt, which the size pass
		// skips while it is true.
		if (HomeActivity.veryFirstRun) {
			HomeActivity.veryFirstRun = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The loading dialog is dismissed by the first message 3; exceptions while showing it are
		// ignored.
		if (firstRun) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);
			try {
				dialog.dismiss();
				dialog.show();
			} catch (Exception e) {
			}
		}

		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BROADCAST_ACTION);
			// Registered here and unregistered in onPause, so refresh broadcasts only reload the
			// list while the fragment is resumed.
			getActivity().registerReceiver(refreshListener, filter);
		} catch (Exception e) {
		}

		onResumeMethods();
	}

	/**
	 * Steps a queued uninstall, or reloads the list. With three apps selected, the menu starts app
	 * 0 and sets the count to 1; the next two resumes start apps 1 and 2; the resume after that
	 * finds 3 equal to the queue size, resets the queue and falls through to the reload.
	 */
	public void onResumeMethods() {
		if (uninstallSelected) {
			if (appsQueueCount < appsQueue.size()) {
				PInfo temp = appsQueue.get(appsQueueCount);
				HomeActivity.uninstallApp(temp.pname, getActivity());
				appsQueueCount++;
				// Returning here skips the reload, so the list is refreshed only after the last
				// queued uninstall.
				return;
			} else {
				// All the selected apps have been uninstalled NOW
				uninstallSelected = false;
				appsQueueCount = 0;
				appsQueue = new ArrayList<PInfo>();
			}
		}

		// Package scanning and size queries run off the UI thread; every UI change goes through
		// messageHandler message 3.
		new Thread() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					showActualSize = prefs.getBoolean("showActualSize", true);

					tempApps = getInstalledApps(true);
					ArrayList<PInfo> tempTempApps = new ArrayList<PInfo>(tempApps);
					// Sorting a copy leaves tempApps in scan order, since the next scan reads it
					// to carry selections.
					Collections.sort(tempTempApps, comparator);

					apps = new ArrayList<PInfo>(tempTempApps);
					allApps = new ArrayList<PInfo>(tempTempApps);
					sizeOnSD = prefs.getBoolean("sizeOnSD", false);

					totalCache = 0;

					if (searchActive) {
						// Reapplies the current search so a reload does not drop the user's
						// filter.
						filterApps(searchView.getQuery().toString());
					}

					// Show the list now; the actual sizes are found
					// asynchronously below, only if enabled
					messageHandler.sendEmptyMessage(3);

					if (showActualSize) {
						final int apiLevel = Build.VERSION.SDK_INT;

						// Each package gets its own observer; the callbacks arrive asynchronously, in
						// any order and on binder threads, so each writes to its own app, and the pass
						// ends when every app has been accounted for.
						final int[] sizesLeft = { allApps.size() };
						for (int i = 0; i < allApps.size(); i++) {
							final PInfo app = allApps.get(i);
							PackageManager pm = getActivity().getPackageManager();
							IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
								@Override
								public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
									synchronized (sizesLeft) {
										// No stats: the request failed, and the app keeps the size from the scan.
										if (pStats != null) {
											// Internal size is code plus data plus cache. With
											// sizeOnSD on API 14 or later the external code, data,
											// cache, media and OBB sizes are added as well.
											long appSize = pStats.codeSize + pStats.dataSize + pStats.cacheSize;
											if (sizeOnSD && apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
												appSize = appSize + pStats.externalCacheSize + pStats.externalCodeSize + pStats.externalDataSize + pStats.externalMediaSize + pStats.externalObbSize;
											}

											app.codeSize = appSize;
											totalCache += pStats.cacheSize;

											actualSizeMap.put(pStats.packageName, appSize);
										}

										// Only the last callback to arrive re-sorts, reapplies the
										// search and refreshes the list; earlier callbacks only
										// store their values.
										if (--sizesLeft[0] == 0) {
											// apps and allApps now share one list, so a later
											// filterApps is needed to make them separate again.
											apps = allApps;

											Collections.sort(apps, comparator);
											Collections.sort(allApps, comparator);

											if (searchActive) {
												filterApps(searchView.getQuery().toString());
											}

											// The clear-cache prompt is queued once per fragment
											// creation, and not while HomeActivity.veryFirstRun
											// is set.
											if (firstRun && !HomeActivity.veryFirstRun) {
												showClearCacheDialog = true;
												firstRun = false;
											}

											messageHandler.sendEmptyMessage(3);
										}
									}
								}
							};

							try {
								// getPackageSizeInfo is looked up by reflection; if the lookup or
								// call throws, that package keeps the size from the scan.
								Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
								try {
									getPackageSizeInfo.invoke(pm, app.pname, observer);
								} catch (Exception e) {
									observer.onGetStatsCompleted(null, false);
								}
							} catch (Exception e) {
								observer.onGetStatsCompleted(null, false);
							}
						}
					} else {
						if (searchActive) {
							filterApps(searchView.getQuery().toString());
						}
						messageHandler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@SuppressLint("NewApi")
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		// Permissions and receivers are requested so the boot-start and widget flags can be read
		// below.
		List<PackageInfo> packs = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_RECEIVERS);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			ApplicationInfo appInfo = p.applicationInfo;

			if (getActivity().getPackageManager().getLaunchIntentForPackage(p.packageName) != null) {
				PInfo newInfo = new PInfo();

				String pkg_permission[] = p.requestedPermissions;

				if (pkg_permission != null) {
					for (int l = 0; l < pkg_permission.length; l++) {
						// Any package requesting the boot-completed permission is marked onboot;
						// the name is compared without regard to case.
						if (pkg_permission[l].compareToIgnoreCase("android.permission.RECEIVE_BOOT_COMPLETED") == 0) {
							newInfo.onboot = true;
						}
					}
				}

				ActivityInfo pkg_receivers[] = p.receivers;

				if (pkg_receivers != null) {
					for (int l = 0; l < pkg_receivers.length; l++) {
						Bundle pkg_bundle = pkg_receivers[l].metaData;
						if (pkg_bundle != null) {

							Set<String> arr = pkg_receivers[l].metaData.keySet();

							if (arr != null) {
								for (String pkgaction : arr) {
									// A receiver whose meta-data has the app widget provider key
									// marks the app as having a widget; one match is enough.
									if (pkgaction.compareToIgnoreCase("android.appwidget.provider") == 0) {
										newInfo.widget = true;
										break;
									}
								}
							}
						}
					}

				}

				newInfo.appname = appInfo.loadLabel(getActivity().getPackageManager()).toString();

				newInfo.pname = p.packageName;
				newInfo.versionName = p.versionName;
				newInfo.versionCode = p.versionCode;

				try {
					newInfo.icon = appInfo.loadIcon(getActivity().getPackageManager());
				} catch (OutOfMemoryError e) {
					// If the icon bitmap cannot be loaded for lack of memory, the bundled default
					// icon is used instead.
					newInfo.icon = getResources().getDrawable(R.drawable.app_default);
				}
				String appFile = appInfo.sourceDir;
				File appDir = new File(appFile);
				// The APK file's modification time stands in for the install date, and the date
				// comparators sort on it.
				newInfo.installDate = appDir.lastModified();
				newInfo.apkFilePath = appDir.getAbsolutePath();

				newInfo.movable = false;
				newInfo.onSD = false;

				// System apps skip this block, so they always stay not movable and not on SD.
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
					if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
						newInfo.onSD = true;
					}

					try {
						Field fld;
						// installLocation is read through reflection; if that fails, movable stays
						// false even for an app that is not a system app.
						fld = PackageInfo.class.getField("installLocation");
						int installLoc = fld.getInt(p);

						newInfo.movable = false;

						// An app already on external storage counts as movable. Otherwise it is
						// movable only when its manifest asks for preferExternal or auto;
						// internalOnly and unspecified leave it fixed.
						if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
							newInfo.movable = true;
						} else if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) && (installLoc == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL || installLoc == PackageInfo.INSTALL_LOCATION_AUTO)) {
							newInfo.movable = true;
						}

					} catch (Throwable e) {

					}

				}

				// A size measured by an earlier pass is reused while real sizes are enabled;
				// otherwise the size is the APK file length, and it keeps its default if the file
				// cannot be opened.
				if (prefs.getBoolean("showActualSize", true) && actualSizeMap.containsKey(newInfo.pname)) {
					newInfo.codeSize = actualSizeMap.get(newInfo.pname);
				} else {
					try (FileInputStream in = new FileInputStream(appDir)) {
						newInfo.codeSize = in.getChannel().size();
					} catch (FileNotFoundException e) {
					} catch (Exception e) {
					}
				}

				if (tempApps != null) {
					// The selection flag is taken from the previous scan's entry with the same
					// package name, ignoring case. That entry is removed so later lookups search a
					// shorter list.
					for (int j = 0; j < tempApps.size(); j++) {
						if (tempApps.get(j).pname.compareToIgnoreCase(newInfo.pname) == 0) {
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
	 * Returns only the first line of a private app file, creating the file empty if it is missing.
	 * Returns an empty string when the file is empty or cannot be read, never null.
	 */
	public static String ReadSettings(Context context, String filename) {
		File tempFile = context.getFileStreamPath(filename);

		if (!tempFile.exists()) {
			WriteSettings(context, "", filename);
		}

		FileInputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		String data = null;

		try {
			fIn = context.openFileInput(filename);
			isr = new InputStreamReader(fIn);
			br = new BufferedReader(isr);
			data = br.readLine();
		} catch (Exception e) {
		} finally {
			try {
				// Closing starts from the outermost reader; if the open failed, br is null and the
				// exception is swallowed.
				br.close();
				isr.close();
				fIn.close();
			} catch (Exception e) {
			}
		}

		if (data == null) {
			data = "";
		}

		return data;
	}

	/**
	 * Replaces the whole private file with data; errors are ignored, so a failed write leaves no
	 * sign to the caller.
	 */
	public static void WriteSettings(Context context, String data, String filename) {
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		try {
			fOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
			osw = new OutputStreamWriter(fOut);

			osw.write(data);
			osw.flush();

		} catch (Exception e) {
		} finally {
			try {
				osw.close();
				fOut.close();
			} catch (Exception e) {
			}
		}
	}

	// Check whether the data contains the string
	public static boolean checkStringInData(String data, String packageName) {
		// Only packageName is lowercased, so data must already be lowercase to match; the test is
		// an exact match of one comma-separated entry.
		if (data != null && ("," + data + ",").contains("," + packageName.toLowerCase(Locale.getDefault()) + ",")) {
			return true;
		} else {
			return false;
		}
	}

	public static class AppSortByNameAsc implements Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			return o1.appname.compareToIgnoreCase(o2.appname);
		}

	}

	public static class AppSortByNameDesc implements Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			return o2.appname.compareToIgnoreCase(o1.appname);
		}

	}

	public static class AppSortBySizeAsc implements Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			// Sizes are compared explicitly rather than subtracted, so two long values far apart
			// cannot overflow an int result.
			return o1.codeSize < o2.codeSize ? -1 : (o1.codeSize > o2.codeSize ? 1 : 0);
		}
	}

	public static class AppSortBySizeDesc implements Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			return o2.codeSize < o1.codeSize ? -1 : (o2.codeSize > o1.codeSize ? 1 : 0);
		}
	}

	public static class AppSortByDateAsc implements Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			Date d1 = new Date(o1.installDate);
			Date d2 = new Date(o2.installDate);
			return d1.compareTo(d2);
		}
	}

	public static class AppSortByDateDesc implements Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			Date d1 = new Date(o1.installDate);
			Date d2 = new Date(o2.installDate);
			return d2.compareTo(d1);
		}
	}

	/**
	 * Index order matches the entries of HomeActivity.sortingOption used by the sort dialog: 0
	 * name ascending, 1 name descending, 2 size ascending, 3 size descending, 4 date ascending, 5
	 * date descending.
	 */
	public static Comparator<PInfo> getComparator(int num) {
		switch (num) {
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

	@SuppressWarnings("deprecation")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.app_manager_toolbar, menu);

		// Set up the search view
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

		// The hint is given as HTML so it shows in a custom color.
		searchView.setQueryHint(Html.fromHtml("<font color = #bac6cb>" + getResources().getString(R.string.search_apps) + "</font>"));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			public boolean onQueryTextSubmit(String query) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

				return true;
			}

			// The list is filtered on every keystroke, not only on submit.
			public boolean onQueryTextChange(String newText) {
				filterApps(newText);
				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			public boolean onClose() {
				// Closing the search restores the full list before clearing the flag that makes
				// reloads refilter.
				filterApps("");
				searchActive = false;
				return false;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While this flag is set, each reload reapplies searchView's current query.
				searchActive = true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.appBackup:

			if (!HomeActivity.isExternalStorageWritable()) {
				Toast.makeText(getActivity(), R.string.backup_not_performed, Toast.LENGTH_LONG).show();
				break;
			}

			if (adapter.getSelectedItemCount() == 0) {
				Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
				break;
			}

			if (!HomeActivity.isExternalStorageWritable()) {
				Toast.makeText(getActivity(), R.string.backup_not_performed, Toast.LENGTH_LONG).show();
			} else {
				// The selection is copied into appsQueue before clearing, because CreateBackup
				// reads appsQueue in the background.
				appsQueue = new ArrayList<PInfo>(adapter.getSelectedItems());
				startCreateBackup();

				clearSelections();
			}
			break;

		case R.id.uninstall:

			if (adapter.getSelectedItemCount() == 0) {
				Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
				break;
			}

			// Only the first uninstall is started here; onResumeMethods starts each following one
			// when the fragment resumes again.
			appsQueue = new ArrayList<PInfo>(adapter.getSelectedItems());
			appsQueueCount = 0;
			PInfo temp = appsQueue.get(appsQueueCount);
			HomeActivity.uninstallApp(temp.pname, getActivity());
			appsQueueCount++;
			uninstallSelected = true;
			break;
		case R.id.action_sortBy:

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			final int sortDefault = prefs.getInt("sorting", 0);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.sort_apps_by);

			builder.setSingleChoiceItems(HomeActivity.sortingOption, sortDefault, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int item) {
					// Picking the current option only dismisses the dialog; a new choice is saved,
					// both lists are re-sorted and message 3 redraws.
					if (sortDefault != item) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("sorting", item);
						editor.commit();

						comparator = getComparator(item);

						Collections.sort(apps, comparator);
						Collections.sort(allApps, comparator);

						messageHandler.sendEmptyMessage(3);
					}
					// Dismiss the dialog
					dialogInterface.dismiss();
				}
			});
			builder.create().show();
			break;
		case R.id.action_openBkpFolder:
			AppsBackup.openBackupFolder(getActivity());
			break;
		case R.id.action_clearCache:
			clearCacheDialog(true);
			break;
		case R.id.share:

			if (adapter.getSelectedItemCount() == 0) {
				Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
				break;
			}

			String shareBody = "";
			final ArrayList<PInfo> appInfos = adapter.getSelectedItems();

			for (int i = 0; i < appInfos.size(); i++) {
				PInfo temp_pi = appInfos.get(i);
				// Each line is numbered from 1 and holds the app name and a store address built
				// from the package name.
				shareBody = shareBody + (i + 1) + ". " + temp_pi.appname + " (https://play.google.com/store/apps/details?id=" + temp_pi.pname + ")\n";
			}

			shareBody = shareBody + "\n\n-" + getString(R.string.via_manageapps);

			HomeActivity.shareApps(shareBody, getActivity());
			break;
		default:

			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("DefaultLocale")
	public void filterApps(String text) {
		Locale defaultLocale = Locale.getDefault();

		if (text != null && text.compareTo("") == 0) {
			apps = new ArrayList<PInfo>(allApps);
		} else {
			apps = new ArrayList<PInfo>();

			for (int i = 0; i < allApps.size(); i++) {
				PInfo app = allApps.get(i);

				if (text != null && app.appname.toLowerCase(defaultLocale).contains(text.toLowerCase(defaultLocale))) {

					app.oldID = i;
					apps.add(app);

				}
			}
		}

		messageHandler.sendEmptyMessage(3);
	}

	/**
	 * Runs on the thread that created the fragment, so worker threads and size callbacks post
	 * message 3 here to touch views.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				try {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
				if (showClearCacheDialog) {
					clearCacheDialog(false);
					showClearCacheDialog = false;
				}

				// Message 3 hands the current apps list to the adapter, then toggles the empty
				// view to match it.
				adapter.itemsChanged(apps);
				checkForEmpty();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Shows the clear-cache dialog when forced from the menu. Without forcing, it needs real sizes
	 * on, a nonzero threshold, and totalCache above it: with the default threshold of 1024000
	 * bytes, a total of 2000000 triggers it and a threshold of 0 never does.
	 */
	private void clearCacheDialog(Boolean openForcefully) {
		if (getActivity() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			long cacheValueRequired = Long.parseLong(prefs.getString("clearCacheValue", "1024000"));

			// Only show when forced, or when the cache exceeds the configured threshold
			if (openForcefully || (prefs.getBoolean("showActualSize", true) && (cacheValueRequired != 0) && (totalCache > (cacheValueRequired)))) {
				String msg;
				// A zero total is shown as an unknown amount, which happens when real sizes are
				// off.
				if (totalCache == 0) {
					msg = getString(R.string.unknown_cache_notf);
				} else {
					msg = String.format(getString(R.string.known_cache_notf), sizeToStr(totalCache));
				}

				if (!getActivity().isFinishing()) {
					final Dialog cacheAlert = new Dialog(getActivity());
					cacheAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
					cacheAlert.setContentView(R.layout.clear_cache);
					cacheAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					cacheAlert.setCancelable(true);

					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					Window window = cacheAlert.getWindow();
					lp.copyFrom(window.getAttributes());
					// This makes the dialog take up the full width
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					window.setAttributes(lp);

					final TextView cacheInfo = (TextView) cacheAlert.findViewById(R.id.cacheInfo);
					final Button positiveButton;
					final Button negativeButton;

					// On API 14 and later the views with ids no and yes swap roles; both are
					// relabelled below, so the visible text always matches the action.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						positiveButton = (Button) cacheAlert.findViewById(R.id.no);
						negativeButton = (Button) cacheAlert.findViewById(R.id.yes);
					} else {
						positiveButton = (Button) cacheAlert.findViewById(R.id.yes);
						negativeButton = (Button) cacheAlert.findViewById(R.id.no);
					}

					positiveButton.setText(R.string.yes);
					negativeButton.setText(R.string.no);

					cacheInfo.setText(msg);

					positiveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clearCacheAllApps();
							cacheAlert.cancel();
						}
					});

					negativeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cacheAlert.cancel();
						}
					});

					cacheAlert.show();
				}
			}
		}
	}

	@SuppressLint("InlinedApi")
	private void clearCacheAllApps() {
		try {
			PackageManager pm = getActivity().getPackageManager();

			Method mthd;
			Class<PackageManager> c = PackageManager.class;
			Class[] partypes = new Class[] { long.class, IntentSender.class };

			mthd = c.getMethod("freeStorage", partypes);

			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			// The block count is cast to long before multiplying so large partitions do not
			// overflow int arithmetic.
			long megTotal = (long) stat.getBlockCount() * stat.getBlockSize();

			Object[] arglist;

			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ACTION);

			arglist = new Object[] { megTotal, PendingIntent.getBroadcast(getActivity(), 0, broadcast, 0).getIntentSender() };

			// Set before the call so RefreshListener can tell the resulting broadcast came from a
			// cache clear.
			cacheCleared = true;
			mthd.invoke(pm, arglist);
			totalCache = 0;
		} catch (Throwable e) {
			// Nothing was freed, so no later refresh reports it
			cacheCleared = false;
		}
	}

	/**
	 * Picks the largest unit below which the size falls and keeps at most one decimal: 500 gives
	 * 500B, 1536 gives 1.5KB, and 1048576 gives 1MB since the pattern drops a trailing zero.
	 */
	public static String sizeToStr(long size) {
		DecimalFormat df = new DecimalFormat("#.#");

		String sizeStr;

		if (size < 1024) {
			sizeStr = size + "B";
		} else if (size < 1048576) {
			sizeStr = df.format(size / 1024.0) + "KB";
		} else if (size < 1073741824) {
			sizeStr = df.format(size / 1048576.0) + "MB";
		} else {
			sizeStr = df.format(size / 1073741824.0) + "GB";
		}

		return sizeStr;
	}

	/**
	 * Any component can call this to make a resumed AppManager reload its list through
	 * RefreshListener.
	 */
	public static void CallRefreshBroadcast(Context context) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION);
		context.sendBroadcast(broadcast);
	}

	@Override
	public void onPause() {
		try {
			// Balances the registration in onResume; an exception from a receiver that is not
			// registered is ignored.
			getActivity().unregisterReceiver(refreshListener);
		} catch (Exception e) {
		}

		super.onPause();
	}

	/*
	 * PLEASE NOTE THAT THIS CLASS IS NESTED IN APP MANAGER SO ANYTHING IN THIS
	 * WILL HAVE TO BE CHANGED TO ACHIEVE REQUIRED OPERATIONS
	 */

	public void startCreateBackup() {
		// The handle is kept in a static field so the cancel confirmation can stop this task.
		createBackup = new CreateBackup();
		createBackup.execute("1");
	}

	/**
	 * Copies the APK of each app in appsQueue with AppsBackup.saveApkFile, reporting progress
	 * through prProgress. Returns "1" when every copy finished and "0" when cancelled or when an
	 * exception stopped it.
	 */
	public class CreateBackup extends AsyncTask<String, Integer, String> {
		int total;

		@Override
		protected String doInBackground(String... params) {
			String s = "0";

			try {
				total = appsQueue.size();
				doProgress(new Integer[] { 0 });

				for (int i = 0; i < appsQueue.size(); i++) {
					// Cancellation is checked between files only, so the file being copied when
					// cancel is requested is finished first.
					if (isCancelled()) {
						return "0";
					}

					AppsBackup.saveApkFile(appsQueue.get(i).apkFilePath, appsQueue.get(i).pname);
					doProgress(new Integer[] { i + 1 });
				}

				// The queue is emptied only after every copy succeeded; a failure or cancel leaves
				// it in place.
				appsQueue = new ArrayList<PInfo>();
				s = "1";
			} catch (Exception e) {
				e.printStackTrace();
			}

			return s;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			prProgress = new ProgressDialog(getActivity());
			prProgress.setTitle("Processing Backup");
			prProgress.setMessage("Initiating...");
			prProgress.setCancelable(false);
			prProgress.setCanceledOnTouchOutside(false);
			prProgress.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						AlertDialog dialog1;

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Are you sure?");
						builder.setMessage("This will cancel the backup, and no backup will be created.");
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The Cancel button took the progress down; while the backup goes on, it comes back
								if (createBackup != null && createBackup.getStatus() != AsyncTask.Status.FINISHED)
									prProgress.show();
							}
						});

						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// cancel(true) also interrupts the worker; AsyncTask then calls
								// onCancelled instead of onPostExecute.
								if (createBackup != null) {
									// The user wants to cancel the backup
									createBackup.cancel(true);
								}
							}
						});

						dialog1 = builder.create();
						dialog1.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prProgress.show();
		}

		/**
		 * A value of 0 marks the start, when the bar's maximum is set to the queue size; later
		 * values are the count of finished files.
		 */
		public void doProgress(Integer[] values) {
			if (values[0] == 0) {
				prProgress.setMax(total);
			}
			publishProgress(values);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			prProgress.setProgress(values[0]);
			// The value counts finished files, so it also indexes the next app in the queue: after
			// 2 of 5, entry 2 is the one named. Once the value reaches the queue size the message
			// reports completion.
			if (values[0] < appsQueue.size()) {
				prProgress.setMessage("Backing up " + appsQueue.get(values[0]).appname);
			} else {
				prProgress.setMessage("Backup completed.");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				prProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Toast.makeText(getActivity(), R.string.backup_cancelled, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				prProgress.dismiss();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Only a full run shows the completion toast and records the backup time; "0" means an
			// exception stopped the loop.
			if (result.compareTo("0") != 0) {
				Toast.makeText(getActivity(), R.string.backup_completed, Toast.LENGTH_SHORT).show();
				AppsBackup.updateLastBackupTimeStamp(getActivity());
			} else {
				Toast.makeText(getActivity(), R.string.backup_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns whether selections were cleared, which happens only while multi-select is active.
	 */
	public boolean clearSelections() {
		if (activatedMultiSelect) {
			adapter.clearSelections();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reloads the list whenever BROADCAST_ACTION arrives, and shows the cache-cleared toast first
	 * when the broadcast follows clearCacheAllApps.
	 */
	private class RefreshListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (cacheCleared) {
				Toast.makeText(getActivity(), getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
				cacheCleared = false;
			}

			onResumeMethods();
		}
	}
}
