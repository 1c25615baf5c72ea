/*
 * Lists the system-flagged packages that are neither launchers nor signed like the platform
 * package "android", split into an enabled tab and a disabled tab. refreshAppsList builds the list
 * on a background thread with getInstalledApps and posts message 3. The handler then sorts,
 * filters by search text and pushes the result into the two FragmentSection adapters, which it
 * finds by their ViewPager tags. Real package sizes arrive later through reflected size callbacks;
 * once every callback is in, message 3 is posted again. Static fields carry the sort order, the
 * counts and a queue of package names that onResume works through one per resume.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class DisableBloatware extends Fragment {
	/**
	 * Shared progress dialog; whenever appNewInstance is set, the next message 3 dismisses it.
	 */
	public static ProgressDialog dialog;
	/**
	 * Replaced as a whole by the loader thread, then sorted in place by updateListViews on the UI
	 * thread.
	 */
	public static ArrayList<HPInfo> allApps;
	public static Comparator<HPInfo> comparator;
	/**
	 * Package names handled one per onResume; processQueueCount is the index of the next one and
	 * processName picks the screen to open.
	 */
	public static ArrayList<String> processQueue = new ArrayList<String>();
	public static int processQueueCount = 0;
	public static String processName = "";
	/**
	 * Package name to code plus data plus cache bytes. It is swapped for a new map only after all
	 * size callbacks of a load have arrived, and getInstalledApps and getView read it.
	 */
	public static Map<String, Long> actualSizeMap = new HashMap<String, Long>();
	/**
	 * Collects sizes while a load is in progress and is copied into actualSizeMap at the end.
	 */
	public Map<String, Long> tempSizeMap = new HashMap<String, Long>();
	public static boolean appNewInstance = false;
	public static boolean fromSettings = false;
	private static boolean showFloatingView = true;
	/**
	 * 0 is the enabled tab and 1 the disabled tab; it picks which count is shown and which help
	 * text openDetails gives.
	 */
	static int currentTab = 0;
	/**
	 * Set when no database version is stored yet, so the handler shows the help dialog once.
	 */
	private static boolean firstRun = false;
	public static boolean showActualSize = false;
	/**
	 * Sizes of the filtered lists from the last updateListViews; pubTotalApps is the number drawn
	 * in the action bar.
	 */
	public static int pubDisabledApps = 0, pubEnabledApps = 0, pubTotalApps = 0;
	FragmentAdapterHideApps adapter;
	CharSequence[] sortingOption = null;

	ViewPager pager;
	public SearchView searchView;
	/**
	 * Always lowercase; empty means no filter.
	 */
	private String searchText = "";
	public boolean searchViewShown = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.disable_bloatware, null);

		// Starts empty, so a search typed before the loader finishes sorts and filters an empty
		// list instead of null.
		allApps = new ArrayList<HPInfo>();
		sortingOption = getResources().getStringArray(
				R.array.sorting_options_hideapps);
		adapter = new FragmentAdapterHideApps(getChildFragmentManager());
		pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator) view
				.findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		// A tab switch closes the search and any selection mode, then shows the count of the new
		// tab: position 0 shows enabled apps, any other position shows disabled ones.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentTab = position;
				clearSearch();
				finishActionMode();
				if (position == 0) {
					setTotalApps(pubEnabledApps, getActivity());
				} else {
					setTotalApps(pubDisabledApps, getActivity());
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// The loading dialog is shown only on fresh creation, and appNewInstance makes the first
		// message 3 dismiss it.
		appNewInstance = true;
		if (savedInstanceState == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading . . .");
			dialog.setCancelable(false);
			try {
				if (dialog.isShowing())
					dialog.dismiss();
				dialog.show();
			} catch (Exception e) {
			}
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		int versionDB = prefs.getInt("versionDB", 0);
		// A stored value of 0 means the key was never written. Storing the current version code
		// here keeps the help dialog from showing again.
		if (versionDB == 0) {
			firstRun = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("versionDB", MoveAppsFrag.CURRENT_VERSION_CODE);
			editor.commit();
		}
		setHasOptionsMenu(true);
		// Reset to the first tab, since the pager opens on page 0.
		currentTab = 0;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The sort order and the help-overlay setting are read again on every resume, so values
		// stored while the fragment was paused take effect.
		comparator = getComparator(prefs.getInt("dbsorting", 0));
		showFloatingView = prefs.getBoolean("floatingView", true);

		// Queue step: with three names and "uninstall", three resumes in a row open uninstall for
		// items 0, 1 and 2 and return without reloading. The fourth resume finds the count at 3,
		// resets the queue state and falls through to the refresh.
		if (processName != "") {
			if (processQueueCount < processQueue.size()) {
				String pname = processQueue.get(processQueueCount);
				if (processName == "uninstall") {
					uninstallApp(pname, getActivity());
				} else if (processName == "disable-enable") {
					openDetails(pname, getActivity());
				} else if (processName == "playstore") {
					openMarket(pname, getActivity());
				}
				processQueueCount++;
				return;
			} else {
				processName = "";
				processQueueCount = 0;
				processQueue = new ArrayList<String>();
			}
		}

		// A background reload with no dialog, so resume and returning from a queue run pick up
		// apps that were disabled, enabled or removed.
		refreshAppsList(false);
	}

	public boolean finishActionMode() {
		// Child fragments are looked up by the tag ViewPager gives them, "android:switcher:<pager
		// id>:<position>". Because of the short circuit, the second tab is asked only when the
		// first had no action mode to finish.
		FragmentSection f1 = (FragmentSection) getChildFragmentManager()
				.findFragmentByTag(
						"android:switcher:" + pager.getId() + ":" + 0);
		FragmentSection f2 = (FragmentSection) getChildFragmentManager()
				.findFragmentByTag(
						"android:switcher:" + pager.getId() + ":" + 1);

		return f1.finishActionMode() || f2.finishActionMode();
	}

	/**
	 * True when the package has a HOME activity, or when its first signature equals the first
	 * signature of the "android" package. getInstalledApps drops such packages. If the "android"
	 * package is not found, the result is false.
	 */
	private boolean isThisASystemPackage(PackageInfo mPackageInfo) {
		boolean result = false;
		try {
			PackageManager mPm = getActivity().getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setPackage(mPackageInfo.packageName);
			List<ResolveInfo> homes = mPm.queryIntentActivities(intent, 0);
			if (homes == null || homes.size() <= 0) {
				PackageInfo sys = mPm.getPackageInfo("android",
						PackageManager.GET_SIGNATURES);
				if (mPackageInfo == null
						|| mPackageInfo.signatures == null
						|| !sys.signatures[0]
								.equals(mPackageInfo.signatures[0])) {
					result = false;
				} else {
					result = true;
				}
			} else {
				result = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	private void refreshAppsList(boolean showLoader) {
		// Only the refresh menu item passes true; appNewInstance makes the handler dismiss this
		// dialog after the first list update.
		if (showLoader) {
			appNewInstance = true;
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Refreshing . . .");
			dialog.setCancelable(false);
			try {
				if (dialog.isShowing())
					dialog.dismiss();
				dialog.show();
			} catch (Exception e) {
			}
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		showActualSize = prefs.getBoolean("showActualSize", true);

		// Labels, icons and package info load off the UI thread. Any exception here ends the load
		// without a message, so the lists keep their previous contents.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					allApps = getInstalledApps();
					// Message 3 sorts allApps on the UI thread, so the size requests go through
					// this copy in load order; each callback writes to its own app, and the last
					// one to arrive publishes.
					final ArrayList<HPInfo> loaded = new ArrayList<HPInfo>(allApps);
					messageHandler.sendEmptyMessage(3);

					// The one-element array serves as a mutable counter the callbacks can reach,
					// and it is also the lock, because size callbacks can arrive on other threads.
					tempSizeMap = new HashMap<String, Long>();
					// With zero apps the loop never runs and no callback fires, so the first
					// message 3 is the only update.
					final int[] sizesLeft = { loaded.size() };
					for (int i = 0; i < loaded.size(); i++) {
						final HPInfo app = loaded.get(i);
						PackageManager pm = getActivity().getPackageManager();
						IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
							@Override
							public void onGetStatsCompleted(
									PackageStats pStats,
									boolean succeeded)
									throws RemoteException {
								synchronized (sizesLeft) {
									if (pStats != null) {
										long appSize = pStats.codeSize
												+ pStats.dataSize
												+ pStats.cacheSize;
										// codeSize is set only when the callback's package matches
										// the app it was requested for, compared without case.
										if (app.pname
												.equalsIgnoreCase(pStats.packageName)) {
											app.codeSize = appSize;
										}

										tempSizeMap.put(
												pStats.packageName,
												appSize);
									}
									// Only the last callback publishes. For five apps the counter
									// goes 5, 4, 3, 2, 1, 0, and at 0 the collected sizes become
									// actualSizeMap and message 3 re-sorts with them.
									if (--sizesLeft[0] == 0) {
										actualSizeMap = new HashMap<String, Long>(
												tempSizeMap);
										messageHandler
												.sendEmptyMessage(3);
									}
								}
							}
						};
						// getPackageSizeInfo is not part of the public PackageManager API, so it
						// is called by reflection. If the lookup or the call fails, the observer
						// is called with null so the countdown still reaches zero.
						try {
							Method getPackageSizeInfo = pm.getClass()
									.getMethod(
											"getPackageSizeInfo",
											String.class,
											IPackageStatsObserver.class);
							try {
								getPackageSizeInfo.invoke(pm,
										app.pname,
										observer);
							} catch (Exception e) {
								observer.onGetStatsCompleted(null, false);
							}
						} catch (Exception e) {
							observer.onGetStatsCompleted(null, false);
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Sorts allApps in place, keeps apps whose lowercased name contains searchText and splits them
	 * by enabled state. For example, "cam" matches "Camera". A tab's count and list are updated
	 * only if its fragment and adapter exist. A search update leaves the action-bar total alone.
	 */
	private void updateListViews(boolean isSearch) {
		String tabTitle = "";
		Collections.sort(allApps, comparator);
		ArrayList<HPInfo> enabled_tempApps = new ArrayList<HPInfo>(), disabled_tempApps = new ArrayList<HPInfo>();

		// Applying the search criteria
		Locale defaultLocale = Locale.getDefault();
		for (int i = 0; i < allApps.size(); i++) {
			HPInfo temp_pi = allApps.get(i);
			if (searchText.compareTo("") == 0
					|| temp_pi.appname.toLowerCase(defaultLocale).contains(
							searchText)) {
				if (temp_pi.enabled)
					enabled_tempApps.add(temp_pi);
				else
					disabled_tempApps.add(temp_pi);
			}
		}

		FragmentSection f1 = (FragmentSection) getChildFragmentManager()
				.findFragmentByTag(
						"android:switcher:" + pager.getId() + ":" + 0);
		FragmentSection f2 = (FragmentSection) getChildFragmentManager()
				.findFragmentByTag(
						"android:switcher:" + pager.getId() + ":" + 1);

		if (f1 != null && f1.itemsAdapter != null) {
			tabTitle = String.format(getString(R.string.hideable_manual),
					enabled_tempApps.size() + "");
			tabTitle.toUpperCase(defaultLocale);
			pubEnabledApps = enabled_tempApps.size();
			f1.itemsAdapter.itemsChanged(enabled_tempApps);
		}

		if (f2 != null && f2.itemsAdapter != null) {
			tabTitle = String.format(getString(R.string.hidden_manual),
					disabled_tempApps.size() + "");
			tabTitle.toUpperCase(defaultLocale);
			pubDisabledApps = disabled_tempApps.size();
			f2.itemsAdapter.itemsChanged(disabled_tempApps);
		}

		if (!isSearch) {
			if (currentTab == 0) {
				DisableBloatware.setTotalApps(pubEnabledApps, getActivity());
			} else {
				DisableBloatware.setTotalApps(pubDisabledApps, getActivity());
			}
		}
	}

	/**
	 * Built with the no-argument constructor, it runs on the looper of the thread that constructs
	 * the fragment. Message 3 is the only one it handles.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 3:
				try {
					// The search filter is applied only while the search view is open with a
					// non-empty query; otherwise the update is treated as a normal one.
					if (searchViewShown && searchText.compareTo("") != 0
							&& searchView != null) {
						updateListViews(true);
					} else {
						updateListViews(false);
					}

					if (appNewInstance) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
						appNewInstance = false;
					}

					if (fromSettings)
						fromSettings = false;

					// Shows the help dialog on the first update after the first run, then clears
					// the flag so it shows once.
					if (firstRun) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setMessage(R.string.disable_bloatware_help)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										}).create();
						builder.show();
						firstRun = false;
					}
				} catch (Exception ex) {
				}
				break;
			}
		}
	};

	private ArrayList<HPInfo> getInstalledApps() {
		ArrayList<HPInfo> res = new ArrayList<HPInfo>();

		// Signatures are requested because isThisASystemPackage compares them.
		List<PackageInfo> packs = getActivity().getPackageManager()
				.getInstalledPackages(PackageManager.GET_SIGNATURES);
		for (int i = 0; i < packs.size(); i++) {
			final PackageInfo p = packs.get(i);

			final ApplicationInfo appInfo = p.applicationInfo;

			// Only packages with FLAG_SYSTEM are candidates; all other apps are skipped without
			// loading a label or icon.
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
				HPInfo newInfo = new HPInfo();
				newInfo.appname = appInfo.loadLabel(
						getActivity().getPackageManager()).toString();
				newInfo.pname = p.packageName;
				newInfo.versionName = p.versionName;
				newInfo.versionCode = p.versionCode;
				newInfo.icon = appInfo.loadIcon(getActivity()
						.getPackageManager());
				String appFile = appInfo.sourceDir;
				File appDir = new File(appFile);
				// The install date is the modification time of the package file.
				newInfo.installDate = appDir.lastModified();
				newInfo.enabled = appInfo.enabled;
				newInfo.onSD = false;
				if (this.isThisASystemPackage(p))
					continue;
				if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
					newInfo.onSD = true;
				// A size measured earlier takes priority. Otherwise the size of the package file
				// is used, and if reading it fails, codeSize stays at its default.
				if (actualSizeMap.containsKey(newInfo.pname)) {
					newInfo.codeSize = actualSizeMap.get(newInfo.pname);
				} else {
					try (FileInputStream in = new FileInputStream(appDir)) {
						newInfo.codeSize = in.getChannel().size();
					} catch (Exception ex) {
					}
				}
				res.add(newInfo);
			}
		}
		return res;
	}

	/**
	 * Name order ignores case, so "camera" and "Camera" compare equal.
	 */
	class AppSortByNameAsc implements Comparator<HPInfo> {
		public int compare(HPInfo app1, HPInfo app2) {
			return app1.appname.compareToIgnoreCase(app2.appname);
		}
	}

	class AppSortByNameDesc implements Comparator<HPInfo> {
		public int compare(HPInfo app1, HPInfo app2) {
			return app2.appname.compareToIgnoreCase(app1.appname);
		}
	}

	class AppSortBySizeAsc implements Comparator<HPInfo> {
		@Override
		public int compare(HPInfo o1, HPInfo o2) {
			return Long.compare(o1.codeSize, o2.codeSize);
		}
	}

	class AppSortBySizeDesc implements Comparator<HPInfo> {
		@Override
		public int compare(HPInfo o1, HPInfo o2) {
			return Long.compare(o2.codeSize, o1.codeSize);
		}
	}

	/**
	 * Comparing Date objects built from the stored millisecond times orders apps by those times,
	 * older first here and newer first below.
	 */
	class AppSortByDateAsc implements Comparator<HPInfo> {
		@Override
		public int compare(HPInfo o1, HPInfo o2) {
			Date d1 = new Date(o1.installDate);
			Date d2 = new Date(o2.installDate);
			return d1.compareTo(d2);
		}
	}

	class AppSortByDateDesc implements Comparator<HPInfo> {
		@Override
		public int compare(HPInfo o1, HPInfo o2) {
			Date d1 = new Date(o1.installDate);
			Date d2 = new Date(o2.installDate);
			return d2.compareTo(d1);
		}
	}

	/**
	 * Maps the stored "dbsorting" index 0 to 5 onto name, size or date order, each ascending then
	 * descending. Any other value falls back to name ascending. The result is also stored in the
	 * static comparator.
	 */
	public Comparator<HPInfo> getComparator(int num) {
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

	private static void openMarket(String packageName, Context context) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		// The new-task flag lets this start from a context that is not an activity.
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		marketIntent.setData(Uri.parse("market://details?id=" + packageName));
		context.startActivity(marketIntent);
	}

	/**
	 * Opens the system details screen for the package. On the enabled tab the overlay shows the
	 * disable hint, on the other tab the enable hint, and only while the floatingView setting is
	 * on.
	 */
	static void openDetails(String packageName, Context context) {
		Intent appInfoIntent = new Intent();
		appInfoIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		Uri uri = Uri.fromParts("package", packageName, null);
		appInfoIntent.setData(uri);
		context.startActivity(appInfoIntent);
		if (showFloatingView) {
			if (currentTab == 0)
				MainActivity.showHelpMessage(context
						.getString(R.string.disable_msg));
			else
				MainActivity.showHelpMessage(context
						.getString(R.string.enable_msg));
		}

	}

	private static void uninstallApp(String packageName, Context context) {
		// ACTION_DELETE with a "package:" URI asks the system to show its uninstall prompt for
		// that package.
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:" + packageName));
		context.startActivity(intent);
	}

	/**
	 * One tab page. Its list starts empty and is filled by updateListViews through itemsChanged. A
	 * tap opens the app's details screen; long-press selection is handled by
	 * BloatwareMultiChoiceListener.
	 */
	public static class FragmentSection extends Fragment {
		public static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";
		public ActionMode pubActionMode = null;

		ItemsAdapter itemsAdapter;
		ArrayList<HPInfo> items;
		ListView listview;

		public static FragmentSection newInstance(ArrayList<HPInfo> items) {
			FragmentSection fragment = new FragmentSection();
			return fragment;
		}

		/**
		 * Ends the recorded action mode if there is one and reports whether it did; errors from
		 * finishing count as false.
		 */
		public boolean finishActionMode() {
			try {
				if (pubActionMode != null) {
					pubActionMode.finish();
					return true;
				}
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final View rootView = inflater.inflate(
					R.layout.list_view_hideapps, container, false);

			ArrayList<HPInfo> tempApps = new ArrayList<HPInfo>();
			TextView emptyList = (TextView) rootView
					.findViewById(R.id.empty_list_item);
			itemsAdapter = new ItemsAdapter(getActivity(),
					R.layout.list_single_hideapps, tempApps);

			listview = (ListView) rootView.findViewById(R.id.listview);
			listview.setEmptyView(emptyList);

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					HPInfo temp_pi = (HPInfo) parent.getAdapter().getItem(position);
					DisableBloatware.openDetails(temp_pi.pname, getActivity());
				}
			});
			listview.setAdapter(itemsAdapter);

			listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			listview.setMultiChoiceModeListener(new BloatwareMultiChoiceListener(this));
			return rootView;
		}

		/**
		 * Shows HPInfo rows and keeps a selection map from row position to flag, so a selection
		 * follows the position, not the app.
		 */
		public class ItemsAdapter extends BaseAdapter {
			ArrayList<HPInfo> items;
			private LayoutInflater vi;
			private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

			public ItemsAdapter(Context context, int textViewResourceId,
					ArrayList<HPInfo> items) {
				this.items = items;
				vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = convertView;

				if (view == null) {
					view = vi.inflate(R.layout.list_single_hideapps, null);
				}

				// Rows past the end of the current list are returned unfilled.
				if (position < items.size()) {

					// Highlighting checks whether the position has a key, while isPositionChecked
					// returns the stored flag.
					if (mSelection.get(position) != null) {
						view.setBackgroundColor(Color.parseColor("#53c9f1"));
					} else {
						view.setBackgroundColor(Color.TRANSPARENT);
					}

					HPInfo item = items.get(position);

					// Setting app icon
					ImageView icon = (ImageView) view.findViewById(R.id.icon);
					icon.setImageDrawable(item.icon);

					// Setting app name
					TextView appName = (TextView) view
							.findViewById(R.id.appName);
					appName.setText(item.appname);

					// Setting version
					TextView version = (TextView) view
							.findViewById(R.id.version);
					if (item.versionName != null) {
						// Versions longer than 13 characters are cut to 10 plus "...". For
						// example, "1.2.3-beta-build7" (17 characters) shows "Ver: 1.2.3-beta...".
						// Versions of 11 to 13 characters are shown in full.
						if (item.versionName.length() > 13) {
							version.setText("Ver: "
									+ item.versionName.substring(0, 10) + "...");
						} else {
							version.setText("Ver: " + item.versionName);
						}
					} else {
						version.setText("Ver: ");
					}

					// Setting install date
					TextView date = (TextView) view.findViewById(R.id.date);
					Date d = new Date(item.installDate);
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy",
							Locale.getDefault());
					date.setText(sdf.format(d));

					// Setting size
					TextView size = (TextView) view.findViewById(R.id.size);
					// When the setting is on, the measured size is written back into the item, so
					// a later size sort uses it too.
					if (showActualSize && actualSizeMap.containsKey(item.pname)) {
						item.codeSize = actualSizeMap.get(item.pname);
					}
					size.setText(MoveAppsFrag.sizeToStr(item.codeSize));
				}

				return view;
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public HPInfo getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Swaps in the list built by updateListViews; the selection map is kept as is.
			 */
			public void itemsChanged(ArrayList<HPInfo> items) {
				this.items = items;
				this.notifyDataSetChanged();
			}

			/*** Methods required for do selections, remove selections, etc. */
			// Sets a new selection
			public void setNewSelection(int position, boolean value) {
				mSelection.put(position, value);
				notifyDataSetChanged();
			}

			// Check if a position it was checked
			public boolean isPositionChecked(int position) {
				Boolean result = mSelection.get(position);
				return result == null ? false : result;
			}

			// Returns the selected positions
			public Set<Integer> getCurrentCheckedPosition() {
				// Returns the map's live key set. clearSelection replaces the map, so a set
				// fetched earlier does not reflect the clear.
				return mSelection.keySet();
			}

			// Removes a selection
			public void removeSelection(int position) {
				mSelection.remove(position);
				notifyDataSetChanged();
			}

			// Clear the selection
			public void clearSelection() {
				// A new map is made instead of clearing the old one.
				mSelection = new HashMap<Integer, Boolean>();
				notifyDataSetChanged();
			}
		}
	}

	// Subscribe for when a menu item is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// A manual refresh shows the "Refreshing" dialog while the list reloads.
		case R.id.action_refresh: {
			refreshAppsList(true);
			break;
		}
		case R.id.action_sortBy:
			// The current index preselects its option. Picking the same option only closes the
			// dialog. Any other pick is stored, becomes the comparator and re-sorts at once.
			int sortDefault = PreferenceManager.getDefaultSharedPreferences(
					getActivity()).getInt("dbsorting", 0);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.sort_by));
			builder.setSingleChoiceItems(sortingOption, sortDefault,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int item) {
							if (sortDefault != item) {
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getActivity());
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("dbsorting", item);
								editor.commit();
								comparator = getComparator(item);
								updateListViews(false);
							}
							dialogInterface.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

			break;

		// The home button closes the search and consumes the event.
		case android.R.id.home: {
			clearSearch();
			return true;
		}

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_hideapps, menu);

		View count = MenuItemCompat.getActionView(menu
				.findItem(R.id.appCountLayout));
		TextView appCount = (TextView) count.findViewById(R.id.appCount);
		TextView appGrammer = (TextView) count.findViewById(R.id.appGrammer);
		// Counts of 0 and 1 use the singular "app" resource; 2 and above use the plural.
		if (pubTotalApps <= 1) {
			appCount.setText(pubTotalApps + "");
			appGrammer.setText(this.getActivity().getString(R.string.app));
		} else {
			appCount.setText(pubTotalApps + "");
			appGrammer.setText(this.getActivity().getString(R.string.apps));
		}

		MenuItem menuItemSearchView = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat
				.getActionView(menuItemSearchView);
		searchView.setQueryHint(getString(R.string.search_apps));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), 0);
				return true;
			}

			// Typing filters only while the search view is open; the text is lowercased to match
			// the filter in updateListViews.
			public boolean onQueryTextChange(String newText) {
				if (searchViewShown) {
					searchText = newText.toLowerCase(Locale.getDefault());
					updateListViews(true);
				}
				return true;
			}
		});
		// Closing brings back the drawer icon, clears the filter and relists all apps. Returning
		// false lets the search view collapse as usual.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
				searchViewShown = false;
				searchText = "";
				updateListViews(false);
				return false;
			}
		});

		// Opening the search hides the drawer icon and turns on filtering by typed text.
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
				searchViewShown = true;
			}
		});
	}

	/**
	 * Collapses the search view and empties its query without submitting. Returns true only if a
	 * search was open, which lets callers know something was closed.
	 */
	public boolean clearSearch() {
		if (searchView != null && searchViewShown) {
			searchView.onActionViewCollapsed();
			searchView.setQuery("", false);
			((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
			searchViewShown = false;
			return true;
		}
		return false;
	}

	/**
	 * Stores the count and invalidates the options menu, so onCreateOptionsMenu runs again and
	 * draws it. The activity passed in must be an ActionBarActivity.
	 */
	public static void setTotalApps(int totalApps, Activity activity) {
		pubTotalApps = totalApps;
		((ActionBarActivity) activity).supportInvalidateOptionsMenu();
	}
}
