/*
 * Shows installed apps in four tabs (all, movable, on SD card, on phone) and runs per-app actions
 * such as app details, uninstall, store page, share and ignore. A loader thread builds the
 * launchable app list, sorts it and posts message 3 to the main-thread handler. When actual sizes
 * are enabled, it then measures each package through a reflected PackageManager call and posts
 * message 3 again after the last result. The handler splits the master list into the tab lists and
 * pushes them into the child list fragments, found by their pager tags. Batch actions handle one
 * app per onResumeMethods call, using static flags and counters. The ignore list is a
 * comma-separated file in private storage.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnCloseListener;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;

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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Most state is static so the tab fragments and the static helpers (context menu, warnings,
 * details) can reach it without a reference to this fragment. Each onCreateView reassigns these
 * statics, so the most recently created instance's data is what the helpers see.
 */
@SuppressLint("NewApi")
public class MoveAppsFrag extends Fragment {
	
	/**
	 * Maps a package name to the total size measured by the stats callbacks. getInstalledApps
	 * reads it on later reloads, so a size measured in an earlier pass replaces the APK file
	 * length.
	 */
	public Map<String, Long> actualSizeMap = new HashMap<String, Long>();
	
	FragmentAdapter adapter;
	ViewPager pager;
	/**
	 * Sorted flat list. After the size pass completes it becomes the same list object as allApps.
	 * The context-menu helpers fall back to it when the tab type is NONE.
	 */
	public static ArrayList<PInfo> apps;
	/**
	 * The four per-tab lists are rebuilt by categorizeApps from allApps, the master sorted list.
	 * tempApps holds the previous load, which getInstalledApps uses to carry checkbox selections
	 * over to new entries.
	 */
	public static ArrayList<PInfo> apps_movable, apps_sd, apps_phone, apps_all, tempApps, allApps;
	/**
	 * Shared sort order. getComparator replaces it, and it is applied to every load and to every
	 * change made in the sort dialog.
	 */
	public static Comparator<PInfo> comparator;
	
    private RefreshListener refreshListener;
	
    /**
     * Pixel bounding box for context-menu header icons, set by density in SetIconSizeBasedOnDPI.
     */
    public static float iconMaxWidth,iconMaxHeight;
    /**
     * Set from the sizeOnSD preference by the loader thread before any size request is issued, so
     * the size callbacks always read an assigned value.
     */
    public static Boolean sizeOnSD;
    /**
     * Holds the most recently shown loading dialog so the handler can dismiss it when the list
     * arrives.
     */
    public static ProgressDialog dialog;
    
    /**
     * Blocks a second refresh from the menu until the next list message arrives; that message also
     * shows the "refreshed" toast and clears the flag.
     */
    private static boolean refreshing = false;
    /**
     * Combined with Environment.isExternalStorageEmulated, this chooses both the default tab and
     * whether the not-supported warning is shown on first run.
     */
    public static boolean storageBugFixed = true;
    public static boolean sleepMe = false;
    public static boolean packageMoving = false;
	public static boolean fromPreference = false;
	public static boolean showActualSize = false;
	public static boolean showLoader = false;
	public static boolean moveAllApps = false;
	public static boolean uninstallSelected = false;
	public static boolean appDetailsSelected = false;
	public static boolean viewInMarketSelected = false;
	/**
	 * Index of the next entry in appsQueue. Each batch step takes the entry at this index and then
	 * increments it.
	 */
	public static int appsQueueCount = 0;
	/**
	 * Loaded from the showMoveWarning preference string. Only the value 2 makes checkWarnings show
	 * the boot/widget warning dialog before opening app details.
	 */
	public static int showMoveWarning = 2;
	public static boolean hideIgnored = false;
	/**
	 * Position of the next app to process in the move-all tab list; ignored entries are skipped
	 * past.
	 */
	public static int moveAllAppsCount = 0;
	public static boolean moveSelectedApps = false;
	public static int moveSelectedAppsCount = 0; 
	public static int notfID = 0;
	/**
	 * Apps picked for a batch action (move, uninstall, details, store). It is replaced with a
	 * fresh empty list when a batch ends.
	 */
	public static ArrayList<PInfo> appsQueue;
	/**
	 * Context-menu labels, where the item id equals the array index. The last label is replaced on
	 * the movable tab by an ignore text.
	 */
	public static String[] menuItems = null;
    /**
     * ignoreText[0] is the "add to ignore list" label and ignoreText[1] the "remove" label.
     * onItemSelected tells them apart by comparing the chosen item's title against these.
     */
    public static String[] ignoreText = null;
    /**
     * True after creation or a refresh. The next list message dismisses the loading dialog and
     * clears it, which defers the cache check to the following message.
     */
    public static boolean appNewInstance = false;
	/**
	 * Requests one automatic cache prompt after a load. The handler clears it once it has been
	 * handled or suppressed.
	 */
	public static boolean showClearCacheDialog = false;  
	public static boolean fromResume = false;
	/**
	 * firstRun is set when the stored version differs from CURRENT_VERSION_CODE. isUpdated is also
	 * set when some earlier version was stored.
	 */
	public static boolean firstRun = false;
	public static boolean isUpdated = false;
	
	/**
	 * ViewPager id used to build the "android:switcher:<id>:<position>" tags of the child
	 * fragments.
	 */
	public static int pager_id;
	/**
	 * Which tab list move-all walks. It is set to MOVABLE when the menu action starts on tab 1 and
	 * to SD otherwise.
	 */
	public static MoveAppsFrag.TabType moveAllTabName = TabType.NONE;
	/**
	 * Tab whose context menu is open. onItemSelected reads it to know which list the clicked
	 * position indexes.
	 */
	public static MoveAppsFrag.TabType currentSetTab = TabType.NONE;
	
	//Strings defined in strings.xml
	public static String SELECTED = "";
	/**
	 * These labels are filled from resources in onCreateView, so static helpers such as shareApp
	 * and setMemoryBar can use them with no Resources at hand.
	 */
	public static String VIA_MANAGEAPPS = "";
	public static String SHARE_CHECK_APPS = "";
	public static String SHARE_CHECK_APP = "";
	public static String SD = "";
	public static String PHONE = "";
	public static String NO_APP_SELECTED = "";
	
	/**
	 * Action the RefreshListener listens for. It is sent by CallRefreshBroadcast and by the
	 * freeStorage completion sender.
	 */
	public static String BROADCAST_ACTION = "com.tornerix.moveapps.RefreshApp"; 
	
	/**
	 * Set just before a cache clear is requested. The next refresh broadcast shows the "cache
	 * cleared" toast and resets it.
	 */
	public static boolean cacheCleared = false;
	/**
	 * Compared with the "version" preference to detect a first run or an update.
	 */
	public static int CURRENT_VERSION_CODE = 17;
	
    /**
     * Sort dialog labels. The chosen index is stored under "sorting" and passed to getComparator,
     * so the order of the labels must match getComparator's cases.
     */
    CharSequence[] sortingOption = null;
    
    /**
     * Mirrors the floatingView preference. openDetails reads it to decide whether to show the move
     * hint.
     */
    private static boolean showFloatingView = true;
    public enum TabType{
		MOVABLE,SD,PHONE,ALL,NONE
	}
    /**
     * Pager position: 0 all, 1 movable, 2 SD, 3 phone, matching the tags used in refreshListViews
     * and the counts in updateTotalApps.
     */
    public static int currentTabIndex = 0;
    /**
     * Sum of cacheSize in bytes over all measured packages. It is reset before each size pass and
     * compared with the clearCacheValue threshold.
     */
    public long totalCache = 0;
    
    
    
    public SearchView searchView;
    public boolean searchViewShown = false;
    
    /**
     * Search query, already lowercased, that categorizeApps matches against lowercased app labels.
     */
    private String searchText = "";

    /**
     * Created on the main thread, so the loader thread and the binder size callbacks send message
     * codes here to rebuild lists and touch views safely.
     */
    private Handler messageHandler = new Handler()
    {
	        @Override
	        public void handleMessage(Message msg)
	        {
	                super.handleMessage(msg);
	
	                switch (msg.what)
	                {
	                case 2:
	                	// Code 2 rebuilds the tab lists without applying the search filter.
	                	categorizeApps(false);
	                break;
	                case 3:
	                	// The loader sends code 3 once the list is built, and again after all
	                	// sizes arrive when actual sizes are on; everything in this branch may run
	                	// twice per load.
	                	try {
		                	// Keeps an active search filter when new data arrives, so the visible
		                	// results don't jump back to the full list.
		                	if (searchViewShown && searchText.compareTo("") != 0 &&
		                			searchView != null) {
		                		categorizeApps(true);
		                	} else {
		                		categorizeApps(false);
		                	}
		                	// Because this is an else-if, the first message after a new load only
		                	// closes the loading dialog. The cache prompt waits for the next
		                	// message, which comes after totalCache is complete when sizes are
		                	// measured.
		                	if (appNewInstance){
								try {
									dialog.dismiss();
								} catch (Exception e) {
									
								}								
								appNewInstance = false;
							} else if (showClearCacheDialog){
								// A pending fromPreference flag suppresses the automatic prompt
								// once, and the flag is consumed here.
								if (!fromPreference){
									clearCacheDialog(false);
								} else {
									fromPreference = false;
								}
								showClearCacheDialog = false;								
							}
		                	// Runs only on the first list after a fresh install or version change.
		                	// The navigation drawer is opened for a fresh install but not for an
		                	// update.
		                	if (firstRun) {
		                		checkNotSupported(isUpdated);
		                		firstRun = false;
		                		if (!isUpdated) {
		                			((MainActivity) getActivity()).openDrawer(); 
								}
		                	}
		                	if(refreshing) {
		                		Toast.makeText(getActivity(), R.string.refreshed, Toast.LENGTH_SHORT).show();		                		
		                		refreshing = false;
		                	}
	                	} catch(Exception e){
	                		
	                	}
	                break;
	                case 4:
		                // Code 4 re-runs the resume logic unless the activity is going away.
		                if (!getActivity().isFinishing()){
		                	onResumeMethods();
		                }
		            break;
	                }
	        }
	};
	
    private class AppSortByNameAsc implements Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			// Case-insensitive alphabetical order by label; for example "apps" sorts before
			// "Browser".
			return o1.appname.compareToIgnoreCase(o2.appname);
		}
	};

	private class AppSortByNameDesc implements java.util.Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			return o2.appname.compareToIgnoreCase(o1.appname);
		}
	};

	private class AppSortBySizeAsc implements java.util.Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {			
			// codeSize holds either the measured code+data+cache total or the APK file length,
			// depending on the showActualSize preference and whether a measurement exists.
			return Long.compare(o1.codeSize, o2.codeSize);
			
		}
	};

	private class AppSortBySizeDesc implements java.util.Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			return Long.compare(o2.codeSize, o1.codeSize);
		}
	};

	private class AppSortByDateAsc implements java.util.Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			// installDate is the APK file's last-modified time in milliseconds, so this is oldest
			// first.
			Date date1 = new Date(o1.installDate);
			Date date2 = new Date(o2.installDate);
			return (date1.compareTo(date2));
		}
	};

	private class AppSortByDateDesc implements java.util.Comparator<PInfo> {
		@Override
		public int compare(PInfo o1, PInfo o2) {
			Date date1 = new Date(o1.installDate);
			Date date2 = new Date(o2.installDate);
			return (date2.compareTo(date1));
		}
	};

	// Install locations
	public static final int INSTALL_LOCATION_UNSPECIFIED = -1;
	public static final int INSTALL_LOCATION_AUTO = 0;
	public static final int INSTALL_LOCATION_INTERNAL_ONLY = 1;
	public static final int INSTALL_LOCATION_PREFER_EXTERNAL = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.moveapps, null); 
		// These flags make the first list message dismiss the loading dialog and a later message
		// check whether to offer cache cleaning.
		appNewInstance = true;
		showClearCacheDialog = true;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		menuItems = getResources().getStringArray(R.array.menu_items);
		sortingOption = getResources().getStringArray(R.array.sorting_option);
		ignoreText = getResources().getStringArray(R.array.ignore_text);
		
		
		//First Run/What's new Code		
		int prevVersion = prefs.getInt("version", 0);
		if(prevVersion != CURRENT_VERSION_CODE) {
		   firstRun = true;
		   if (prevVersion != 0) {		   		   
			   isUpdated = true;
		   }
		   Editor editor = prefs.edit();
		   editor.putInt("version", CURRENT_VERSION_CODE);
		   editor.commit();
		}
		
		
		// The loading dialog is shown only on a fresh creation, not on restore. Any failure to
		// show it is swallowed so view creation still completes.
		if (savedInstanceState == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);
			try{
				dialog.dismiss();
				dialog.show();
			}catch (Exception e){
				
			}
		}
		comparator = getComparator(prefs.getInt("sorting", 0));
		
		// Empty lists, so the tab counts and static helpers never see null before the first load
		// finishes.
		apps = new ArrayList<PInfo>();
		apps_movable = new ArrayList<PInfo>();
		apps_sd = new ArrayList<PInfo>();
		apps_all = new ArrayList<PInfo>();
		apps_phone = new ArrayList<PInfo>();
		tempApps = new ArrayList<PInfo>();
		allApps = new ArrayList<PInfo>();
		
		setTotalApps(apps.size(), getActivity());
		
		//Tabs Adapter
		adapter = new FragmentAdapter(getChildFragmentManager());
		pager = (ViewPager)view.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		final TabPageIndicator indicator = (TabPageIndicator)view.findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// On a tab change, the search is closed, the app count is updated for the new tab, and any
		// multi-select action mode is finished so selections don't leak across tabs.
		indicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentTabIndex = position;
				clearSearch();
				updateTotalApps(position, getActivity());
				//Clear Multiple Mode
				disableMultipleMode();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		

		SELECTED = getString(R.string.selected);
		VIA_MANAGEAPPS = getString(R.string.via_manageapps);
		SHARE_CHECK_APPS = getString(R.string.share_check_apps);
		SHARE_CHECK_APP = getString(R.string.share_check_app);
		SD = getString(R.string.sd);
		PHONE = getString(R.string.phone);
		NO_APP_SELECTED = getString(R.string.no_app_selected);
		
		refreshListener = new RefreshListener();
		

		// 72 is the fallback, which SetIconSizeBasedOnDPI then refines by density.
		iconMaxWidth = 72;
		iconMaxHeight = 72;
		SetIconSizeBasedOnDPI();
		
		setHasOptionsMenu(true);

	    //Set the previous page
		if (prefs.getString("currentTabIndex", "-1").compareTo("-1") == 0) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Environment.isExternalStorageEmulated() && storageBugFixed) {
				//If device's external storage is aliased to your internal, show tab 0
				currentTabIndex = 0;
			} else {
				currentTabIndex = 1;
			}			
			
			Editor editor = prefs.edit();
			editor.putString("currentTabIndex", String.valueOf(currentTabIndex));
			editor.commit();
		} else {
			currentTabIndex = Integer.parseInt(prefs.getString("currentTabIndex", "0"));
		} 
		
		indicator.setCurrentItem(currentTabIndex);
	    
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	  super.onActivityCreated(savedInstanceState);
		
	}
	
    /**
     * The receiver is registered only while resumed. The exception from unregistering a receiver
     * that was never registered is swallowed.
     */
    @Override
    public void onPause() {
	    try{
		    getActivity().unregisterReceiver(refreshListener);
	    }catch(Exception e){}
	    //Reset the done flags when the activity is finishing
	    if (getActivity().isFinishing()){
	    	MoveAppsAll.done = false;
	    	MoveAppsPhone.done = false;
	    	MoveAppsSD.done = false;
	    	MoveAppsMovable.done = false;
	    	MoveAppsMovable.done2 = false;
	    }
	    super.onPause();
    }
    
    /**
     * Registers the refresh receiver first so broadcasts during the load are caught, then advances
     * a pending batch or reloads the list.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	try{
		    IntentFilter filter = new IntentFilter();
		    filter.addAction(BROADCAST_ACTION);
			getActivity().registerReceiver(refreshListener, filter);
	    }catch (Exception e){}
    	onResumeMethods();
    }
    
	/**
	 * Each batch action handles one app per call and returns. The screen it opens (app details,
	 * uninstall, store) pauses this fragment, and the following onResume calls here again for the
	 * next app. Only when no batch is pending, or the batch has just ended, does it fall through
	 * to a full reload.
	 */
	protected void onResumeMethods() {
		//If user selected Move All
		if (moveAllApps){
			if (moveAllTabName == TabType.MOVABLE){
				// Example: apps_movable = [A (ignored), B] with count 0 skips to 1, shows the
				// warning or details for B, and sets the count to 2. On the next resume 2 equals
				// the size, so move-all ends and a reload runs.
				while (moveAllAppsCount < apps_movable.size() &&
						apps_movable.get(moveAllAppsCount).ignored){
					moveAllAppsCount++;
				}
				if (moveAllAppsCount < apps_movable.size()){
					PInfo temp = apps_movable.get(moveAllAppsCount);
					checkWarnings(temp, true);
					moveAllAppsCount++;
					return;
				}
			}else if (moveAllTabName == TabType.SD){
				while (moveAllAppsCount < apps_sd.size() &&
						apps_sd.get(moveAllAppsCount).ignored){
					moveAllAppsCount++;
				}
				if (moveAllAppsCount < apps_sd.size()){
					PInfo temp = apps_sd.get(moveAllAppsCount);
					checkWarnings(temp, true);
					moveAllAppsCount++;
					return;
				}
			}
			// Reached when the tab list is used up or when the tab name is neither MOVABLE nor SD.
			moveAllApps = false;
			moveAllAppsCount = 0;
		}
		//If user selected Move selected
		else if (moveSelectedApps){
			// Moves go through checkWarnings, so a boot/widget app may show a dialog first;
			// cancelling it calls back here for the next app.
			if (appsQueueCount < appsQueue.size()){
				PInfo temp = appsQueue.get(appsQueueCount);
				checkWarnings(temp, true);
				appsQueueCount++;
				return;
			}
			else{
				moveSelectedApps = false;
				appsQueueCount = 0;
				// A fresh list, so the next batch starts empty and the counter matches it from
				// zero.
				appsQueue = new ArrayList<PInfo>();
			}
		}
		//If user selected uninstall selected
		else if (uninstallSelected){
			if (appsQueueCount < appsQueue.size()){				
				PInfo temp = appsQueue.get(appsQueueCount);
				uninstallApp(temp.pname);
				appsQueueCount++;
				return;
			}
			else {
				uninstallSelected = false;
				appsQueueCount = 0;	
				appsQueue = new ArrayList<PInfo>();
			}
		}
		//If user selected App details selected
		else if (appDetailsSelected){
			if (appsQueueCount < appsQueue.size()){				
				PInfo temp = appsQueue.get(appsQueueCount);
				openDetails(temp.pname);
				appsQueueCount++;
				return;
			}
			else {
				appDetailsSelected = false;
				appsQueueCount = 0;
				appsQueue = new ArrayList<PInfo>();
			}
		}
		//If user selected View in Market selected
		else if (viewInMarketSelected){
			if (appsQueueCount < appsQueue.size()){				
				PInfo temp = appsQueue.get(appsQueueCount);
				openMarket(temp.pname);
				appsQueueCount++;
				return;
			}
			else {
				viewInMarketSelected = false;
				appsQueueCount = 0;	
				appsQueue = new ArrayList<PInfo>();
			}
		}
		fromResume = true;
		// Stored statically so static helpers such as onItemSelected can build child fragment
		// tags.
		pager_id = pager.getId();
		//Loading dialog
		if (showLoader){
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.please_wait_loading));
			dialog.setCancelable(false);
			try{
				dialog.dismiss();
				dialog.show();
			}catch (Exception e){
				
			}
			showLoader = false;
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		showMoveWarning = Integer.parseInt(prefs.getString("showMoveWarning", "2"));
		hideIgnored = prefs.getBoolean("hideIgnored", false);
		showFloatingView = prefs.getBoolean("floatingView", true);
		// The memory bar is filled only when visible, which avoids StatFs work when the user has
		// hidden it.
		RelativeLayout infoBar = (RelativeLayout) getActivity().findViewById(R.id.memoryInfoLayout);
		//If disable infobar option
		if (prefs.getBoolean("infoBar", true)){
			infoBar.setVisibility(View.VISIBLE);
			setMemoryBar(getActivity());
		}else{
			infoBar.setVisibility(View.GONE);
		}
		
		// Package scanning and size queries run off the main thread. Results reach the UI only
		// through messageHandler.
		Thread thread = new Thread() {
			@SuppressLint("NewApi")
			public void run() {
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					showActualSize = prefs.getBoolean("showActualSize", true);
		            
		            // getInstalledApps reads the previous tempApps to carry over selections, and
		            // the new list then replaces it.
		            tempApps = getInstalledApps(true);

		            // apps and allApps start as separate copies of the same sorted order.
		            ArrayList<PInfo> tempTempApps = new ArrayList<PInfo>(tempApps);

		            Collections.sort(tempTempApps, comparator);

		            apps = new ArrayList<PInfo>(tempTempApps);
		            allApps = new ArrayList<PInfo>(tempTempApps);

		            
		            sizeOnSD = prefs.getBoolean("sizeOnSD", false);
		            
		            totalCache = 0;
		            
		            // Shows the list at once using stored or APK sizes; measured sizes follow in a
		            // second message.
		            messageHandler.sendEmptyMessage(3);
		            
		            if(showActualSize)
		            {
		            	// Callbacks arrive in any order and on binder threads: each writes to its
		            	// own app, and the last one to arrive publishes
		            	final int[] sizesLeft = { allApps.size() };
		            	// The counter starts at the number of apps and the last callback to
		            	// decrement it publishes. With zero apps no request is made, and only the
		            	// earlier message 3 updates the view.
		            	for (int i=0; i < allApps.size(); i++)
		                {
		            		final PInfo app = allApps.get(i);
		            		
		            		PackageManager pm = getActivity().getPackageManager();
		            		IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
								@Override
								public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
									// Locking on the shared counter array serialises callbacks
									// from binder threads, so updates to totalCache, actualSizeMap
									// and the countdown don't interleave.
									synchronized (sizesLeft) {
										if (pStats != null) {
											int apiLevel = Build.VERSION.SDK_INT;
											// Example: code 10 MB, data 4 MB and cache 1 MB give
											// 15 MB. With sizeOnSD on API 14+, the external code,
											// data, cache, media and OBB sizes are added as well.
											long appSize = pStats.codeSize+
													pStats.dataSize+
													pStats.cacheSize;
											
											if (sizeOnSD && apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
												appSize += pStats.externalCacheSize+
														pStats.externalCodeSize+
														pStats.externalDataSize+
														pStats.externalMediaSize+
														pStats.externalObbSize;
											}
											
											app.codeSize =appSize;
											totalCache += pStats.cacheSize;
											actualSizeMap.put(pStats.packageName, appSize);
										}
										
										// Once the last package has reported, apps is pointed at
										// allApps and both are re-sorted, because new sizes change
										// the order under size sorting.
										if (--sizesLeft[0] == 0) {
											apps = allApps;
											
											Collections.sort(apps, comparator);
											Collections.sort(allApps, comparator);														
											
											messageHandler.sendEmptyMessage(3);
										}
									}
								}
							};
		                    try {
		                        // getPackageSizeInfo is looked up by reflection. If the lookup or
		                        // the call fails, the callback runs directly with null, so the
		                        // counter still reaches zero and the list is still published.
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
		            	messageHandler.sendEmptyMessage(3);		            	
		            }

				} catch (Exception e) {
					//Exception while populating apps: the handler still takes down the loading dialog
					messageHandler.sendEmptyMessage(3);
				}
			}
		};

		thread.start();   	
	}

	/**
	 * openForcefully comes from the menu and skips the threshold test. Otherwise the prompt needs
	 * actual sizes on, a non-zero clearCacheValue in bytes (default 1024000), and more cache than
	 * that; for example, 2,000,000 bytes of cache against 1,024,000 shows it.
	 */
	private void clearCacheDialog(Boolean openForcefully) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		long cacheValueRequired = Long.parseLong(prefs.getString("clearCacheValue", "1024000")); 
		
		if (openForcefully || 
				( prefs.getBoolean("showActualSize", true) &&
				cacheValueRequired != 0 &&
				totalCache > cacheValueRequired) ) {
			if(!getActivity().isFinishing()) {
				final Dialog cacheAlert;
				
				String msg;
				
				// totalCache is 0 when nothing was measured or the prompt was forced before sizes
				// arrived, so the amount is reported as unknown.
				if (totalCache == 0){
					msg = getString(R.string.unknown_cache_notf);
				} else {
					msg = String.format(getString(R.string.known_cache_notf), MoveAppsFrag.sizeToStr(totalCache));
				}
				cacheAlert = new Dialog(getActivity(), R.style.DialogTheme);
				
				cacheAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
				cacheAlert.setContentView(R.layout.clear_cache);
				cacheAlert.setCancelable(true);			
				TextView cacheInfo = (TextView) cacheAlert.findViewById(R.id.cacheInfo);
				final Button positiveButton;
				final Button negativeButton;
				// On API 14+ the yes action is bound to the view with id no, which puts the
				// confirming button in the other layout slot; the labels are set explicitly
				// afterwards.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					positiveButton = (Button) cacheAlert.findViewById(R.id.no);
					negativeButton = (Button) cacheAlert.findViewById(R.id.yes);
				}else{
					positiveButton = (Button) cacheAlert.findViewById(R.id.yes);
					negativeButton = (Button) cacheAlert.findViewById(R.id.no);
				}
				positiveButton.setText(R.string.yes);
				negativeButton.setText(R.string.no);
				cacheInfo.setText(msg);
				positiveButton.setOnClickListener(new OnClickListener() {
				    public void onClick(View v) {
				    	clearCacheAllApps();
				    	cacheAlert.cancel();
				    }
				});
				negativeButton.setOnClickListener(new OnClickListener() {
				    public void onClick(View v) {
				    	cacheAlert.cancel();
				    }
				});
				cacheAlert.show();
				
			}
		}
		
	}

	/**
	 * Calls the hidden freeStorage method by reflection, asking it to free as many bytes as the
	 * whole data partition holds so the system trims app caches. The IntentSender fires
	 * BROADCAST_ACTION when it finishes, which makes RefreshListener toast and reload.
	 */
	private void clearCacheAllApps() {
		try {
			PackageManager pm = getActivity().getPackageManager();
			Method mFreeStorageAndNotify = PackageManager.class.getMethod("freeStorage", long.class, IntentSender.class);
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            
            // The long casts keep the product from overflowing int; for example, 1,000,000 blocks
            // × 4096 bytes is 4,096,000,000, which is beyond the int range.
            long megTotal = ((long) stat.getBlockCount() * (long) stat.getBlockSize());
            //Method call
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_ACTION);
            IntentSender sender = PendingIntent.getBroadcast(getActivity(), 0, broadcast, 0).getIntentSender();
            // The flag is set before the call, because the completion broadcast can arrive at any
            // time after it.
            cacheCleared = true;
            mFreeStorageAndNotify.invoke(pm, megTotal, sender);
            totalCache = 0;
		} catch (Throwable e) {
			// nothing was freed, so no later refresh reports it
			cacheCleared = false;
        }
	}
	
	
	//Static method for converting from long to string
	public static String sizeToStr(long size) {
		DecimalFormat df = new DecimalFormat("#.#");
		String sizeStr;			
		
		if (size < 1024) {
			sizeStr = size + "B";
		} else if (size < 1048576) {
			sizeStr = df.format((double) size / 1024) + "KB";
		} else if (size < 1073741824) {
			sizeStr = df.format((double) size / 1048576) + "MB";
		} else {
			sizeStr = df.format((double) size / 1073741824) + "GB";
		}
		
		return sizeStr;
	}
		
	@SuppressLint("NewApi")
	private void checkNotSupported(boolean isUpdated) {
		if (isUpdated) {
			MainActivity.whatsNew(getActivity(), false);
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Environment.isExternalStorageEmulated() && storageBugFixed) {
			//If device's external storage is aliased to your internal, show warning
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.not_supported)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MainActivity.whatsNew(getActivity(), true);
							MainActivity.whatsNew(getActivity(), false);
						}
					});
			builder.show();
		} else {
			MainActivity.whatsNew(getActivity(), true);
			MainActivity.whatsNew(getActivity(), false);
		}
	}

	/**
	 * Builds the dialog without showing it, so a cancel listener can resume a batch before it is
	 * shown. When no dialog is needed, the static version has already opened the details screen.
	 */
	public void checkWarnings(final PInfo appInfo, final boolean fromResume){
		Dialog dialog = checkWarnings(appInfo, fromResume, getActivity(), false);
		
		if (dialog != null) {
			// Only cancel, from the No button or Back, continues the batch here. Yes dismisses
			// instead, and the batch then continues through onResume when the user returns from
			// the details screen.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (fromResume){
						onResumeMethods();
					}
				}
			});
			dialog.show();
		}
		
		return;
	}


	/**
	 * Warns only for movable apps still on the phone that have a boot receiver or a widget, and
	 * only when showMoveWarning is 2. Otherwise it opens app details directly and returns null.
	 */
	public static Dialog checkWarnings(final PInfo appInfo, final boolean fromResume, Context context, boolean showDialog){
		//If dialog window warnings is selected
		Dialog alertDialog = null;
		
		if (appInfo.movable && !appInfo.onSD && (appInfo.onboot || appInfo.widget) && showMoveWarning == 2){
			final String packageNameFinal = appInfo.pname;
			alertDialog = new Dialog(context, R.style.DialogTheme);
			
			

			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertDialog.setContentView(R.layout.warning);
			alertDialog.setCancelable(true);			
			TextView warningInfo = (TextView) alertDialog.findViewById(R.id.warningInfo);
			final Button positiveButton;
			final Button negativeButton;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				positiveButton = (Button) alertDialog.findViewById(R.id.no);
				negativeButton = (Button) alertDialog.findViewById(R.id.yes);
			}else{
				positiveButton = (Button) alertDialog.findViewById(R.id.yes);
				negativeButton = (Button) alertDialog.findViewById(R.id.no);
			}			
			positiveButton.setText(R.string.yes);
			negativeButton.setText(R.string.no);			

			final Dialog alertDialogFinal = alertDialog;
			final Context contextFinal = context;
			String warning_final = String.format(context.getResources().getString(R.string.warning_final), appInfo.appname);
			// The message lists the widget and boot warnings that apply, followed by the final
			// sentence with the app name.
			if (appInfo.widget && appInfo.onboot){	
				warningInfo.setText("- " + context.getResources().getString(R.string.warning_widget) + "\n- " + context.getResources().getString(R.string.warning_onboot) + "\n\n" + warning_final);
			}
			else if (appInfo.widget)					            		
				warningInfo.setText(context.getResources().getString(R.string.warning_widget) +"\n\n" + warning_final);
			else if (appInfo.onboot)					            				            		
				warningInfo.setText(context.getResources().getString(R.string.warning_onboot) + "\n\n" + warning_final);

			// Yes opens the details screen first, then dismisses the dialog without firing the
			// cancel listener.
			positiveButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	openDetails(packageNameFinal, contextFinal);
			    	alertDialogFinal.dismiss();
			    }
			});
			negativeButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	alertDialogFinal.cancel();
			    }
			});
			
			//Show the dialog here, otherwise hand it to the caller
			if (showDialog) {
				alertDialog.show();
				// Once shown here, null is returned so the caller won't show or wrap the dialog
				// again.
				alertDialog = null;
			}
		}
		else{
			openDetails(appInfo.pname, context);
		}
		
		return alertDialog;
	}
	
	private void uninstallApp(String packageName){
		uninstallApp(packageName, getActivity());
	}
	
	/**
	 * ACTION_DELETE with a "package:" URI opens the system uninstall confirmation for that
	 * package.
	 */
	public static void uninstallApp(String packageName, Context context){
		Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        context.startActivity(intent);
	}

	/**
	 * getLaunchIntentForPackage returns null for a package with no launcher activity. The
	 * resulting exception is caught and reported with a toast.
	 */
	public static void openApp(String packageName, Context context){
		try{
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}catch (Exception e){
			Toast.makeText(context, R.string.app_not_openable, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void openDetails(String packageName){
		openDetails(packageName, getActivity());
	}
	
	/**
	 * After opening the details screen, it shows a hint matching the current tab: move to SD on
	 * the movable tab and move to phone on the SD tab. A missing settings activity shows a toast
	 * instead.
	 */
	public static void openDetails(String packageName, Context context){
		try{
			context.startActivity(openDetailsIntent(packageName));
			
			//Show help message floating view icon here
			if (showFloatingView) {
				if (currentTabIndex == 1) {
	            	MainActivity.showHelpMessage(context.getString(R.string.move_app_to_sd));
	            } else if (currentTabIndex == 2) {
	            	MainActivity.showHelpMessage(context.getString(R.string.move_app_to_phone));
	            }
			}
		
		} catch(ActivityNotFoundException e) {
			Toast.makeText(context, R.string.activity_not_found_app_details, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * API 9 and later use the public application-details settings action. Older versions target
	 * the settings component directly, with an extra key that differs between API 8 and earlier.
	 */
	public static Intent openDetailsIntent(String packageName){
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD ) { // 2.3 and above
	         intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	         Uri uri = Uri.fromParts("package", packageName, null);
	         intent.setData(uri);
	        } else { // below 2.3
	            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");	            
	            intent.setAction(Intent.ACTION_VIEW);
	            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
	            intent.putExtra(appPkgName, packageName);
	        }
		return intent;
	}
	
	private void openMarket(String packageName){
		openMarket(packageName, getActivity());
	}
	
	public static void openMarket(String packageName, Context context){
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.setData(Uri.parse("market://details?id=" + packageName));
		context.startActivity(myIntent);
	}
	
	/**
	 * The shared text is the app label with its store link, followed by a line crediting this app
	 * with its own package link.
	 */
	public static void shareApp(String appName, String pname, Context context){
		try{
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, SHARE_CHECK_APP);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, appName + " - http://play.google.com/store/apps/details?id=" + pname + "\n\n-"+ VIA_MANAGEAPPS +" (https://play.google.com/store/apps/details?id="+context.getPackageName());
			context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_via)));
		}catch (ActivityNotFoundException e){
			Toast.makeText(context, R.string.no_activity_found_share_apps, Toast.LENGTH_LONG).show();
		}
	}	

	/**
	 * Rebuilds the four tab lists from allApps in sorted order, then hands them to the child
	 * fragments. The lists are replaced rather than cleared, so an adapter still holding an old
	 * list is not changed under it.
	 */
	private void categorizeApps(boolean isSearch){
		
		apps_movable = new ArrayList<PInfo>();
		apps_phone = new ArrayList<PInfo>();
		apps_sd = new ArrayList<PInfo>();
		apps_all = new ArrayList<PInfo>();
		
		
		Locale defaultLocale = Locale.getDefault(); 
		
		if (allApps != null){
			for (int i=0; i<allApps.size() ; i++){
				PInfo app = allApps.get(i);
				// Outside a search every app passes. In a search, the lowercased label must
				// contain searchText, which onQueryTextChange lowercased in the same locale.
				if (!isSearch || searchText == null || app.appname.toLowerCase(defaultLocale).contains(searchText)) {
					// Example: an app on the phone that is movable but ignored, with hideIgnored
					// on, appears only in the all list. An app on SD goes to the SD and all lists
					// whatever its movable flag.
					if ( app.onSD == false && app.movable == true && (!app.ignored || !hideIgnored)){
						
						apps_movable.add(app);
					}
					if ( app.onSD == true ){
						apps_sd.add(app);
					}
					if ( app.onSD == false && app.movable == false ){
						apps_phone.add(app);
					}
					apps_all.add(app);
				}
			}
		}
		
		// The lists are pushed to the tabs only after all four are complete.
		refreshListViews(isSearch);
	}
	
	/**
	 * Maps a stored sort index to a comparator and also stores it in the static field. Unknown
	 * indices fall back to name ascending.
	 */
	public Comparator<PInfo> getComparator (int num){
	
		switch (num){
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
	 * Maps a pager position to its list size; an unknown index counts as 0.
	 */
	public static void updateTotalApps(int tabIndex, Activity activity) { 
		int total_apps = 0;
		if (tabIndex == 1){
			total_apps = apps_movable.size();
		}
		else if (tabIndex == 2){
			total_apps = apps_sd.size();
		}
		else if (tabIndex == 3){
			total_apps = apps_phone.size();
		}
		else if (tabIndex == 0){
			total_apps = apps_all.size();
		}
		
		setTotalApps(total_apps, activity);
	}
	
	public static int pubTotalApps = 0;
	
	/**
	 * Invalidating the options menu makes onCreateOptionsMenu run again and redraw the count from
	 * pubTotalApps.
	 */
	public static void setTotalApps(int totalApps, Activity activity) {
		pubTotalApps = totalApps;		
		((ActionBarActivity) activity).supportInvalidateOptionsMenu();
	};
	
	@SuppressLint("NewApi")
	public static void setMemoryBar(Activity activity) {
		        
		//Remaining free space on the device.
        NumberFormat f = NumberFormat.getNumberInstance();
        f.setMinimumFractionDigits(1);
        f.setMaximumFractionDigits(1);
        TextView sdMem = (TextView) activity.findViewById(R.id.sdMem);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && Environment.isExternalStorageRemovable()) {
	        try {
	            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	            // Bytes are computed in long, then divided by 1048576 to give MB.
	            double megAvailable = (double) ((long) stat.getFreeBlocks() * (long) stat.getBlockSize()) / 1048576;
	            double megTotal = (double) ((long) stat.getBlockCount() * (long) stat.getBlockSize()) / 1048576;
	            
	            megAvailable = Math.round(megAvailable);
	            megTotal = Math.round(megTotal);
	            
	            String strTotal;
	            String strAvailable;
	            // Above 1024 MB, the values are shown in GB with one decimal; for example, 2048 MB
	            // total shows as 2.0 GB in a dot-decimal locale. Otherwise whole MB are shown.
	            if (megTotal > 1024) {
	            	strTotal = f.format(megTotal / 1024);
	            	strAvailable = f.format(megAvailable / 1024);
	            	sdMem.setText(SD + ": " + strAvailable + "/" + strTotal + " GB");
	            } else {
	            	sdMem.setText(SD + ": " + (int) megAvailable + "/" + (int) megTotal + " MB");
	            }
	            
	        } catch (Exception e) {
	        	sdMem.setText(SD + ": N/A");
	        }
        } else {
        	// With no removable SD card, the SD line is blanked rather than showing stale text.
        	sdMem.setText("");
        }
        TextView phoneMem = (TextView) activity.findViewById(R.id.phoneMem);
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            double megAvailable = (double) ((long) stat.getFreeBlocks() * (long) stat.getBlockSize()) / 1048576;
            double megTotal = (double) ((long) stat.getBlockCount() * (long) stat.getBlockSize()) / 1048576;
            
            megAvailable = Math.round(megAvailable);
            megTotal = Math.round(megTotal);

            String strTotal;
            String strAvailable;            
            if (megTotal > 1024) {
            	strTotal = f.format(megTotal / 1024);
            	strAvailable = f.format(megAvailable / 1024);
            	phoneMem.setText(PHONE + ": " + strAvailable + "/" + strTotal + " GB");
            } else {
            	phoneMem.setText(PHONE + ": " + (int) megAvailable + "/" + (int) megTotal + " MB");
            }
        } catch (Exception e) {
        	phoneMem.setText(PHONE + ": N/A");
        }
	}

	// Convert from Bitmap to Drawable:
	public static Drawable Bitmap2Drawable(Context context, Bitmap bitmap) {
		
		if(bitmap == null) {
		    return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap); 
	}
	
	// Resize an image:
	public static Bitmap iconResize(Drawable dImage) {
		Bitmap bitmapOrig = MoveAppsFrag.drawableToBitmap(dImage);       
		if (null != bitmapOrig) {
			if (!(bitmapOrig.getHeight() <= iconMaxHeight && bitmapOrig.getWidth() <= iconMaxWidth ))  {				
				float scaleWidth = ((float) iconMaxWidth) / bitmapOrig.getWidth() ;
				float scaleHeight = ((float) iconMaxHeight) / bitmapOrig.getHeight();
				// create a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				matrix.postScale(scaleWidth, scaleHeight);
				// recreate the new Bitmap
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), 
	                                  matrix, true);
				return resizedBitmap;
			} 
		}
		
		//Already small enough, or no bitmap
		return bitmapOrig;
	}
	
	/**
	 * BitmapDrawables return their own bitmap. Other drawables are drawn onto a new ARGB bitmap of
	 * their intrinsic size, and a drawable without a positive intrinsic size makes createBitmap
	 * throw, which returns null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable){
		Bitmap output;
		try{
			if (drawable instanceof BitmapDrawable) {
			    output = ((BitmapDrawable) drawable).getBitmap();
			} else {                
			    output = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);
			    Canvas canvas = new Canvas(output);
			    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			    drawable.draw(canvas);            
			} 
		} catch (Exception e){
			return null;
		}
		
		return output;
	}
	
	//Internal storage functions
	public static void WriteSettings(Context context, String data, String filename){
	    FileOutputStream fOut = null;
	    OutputStreamWriter osw = null;
	    
	    try{
	        fOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
	        osw = new OutputStreamWriter(fOut);
	        osw.write(data);
	        osw.flush();
	    }
	    catch(Exception e){
	        //Error Writing into Internal File
	    }finally{
	    	try {
	    		osw.close();
	    		fOut.close();
	    	}catch(Exception e) {
	    		//Suppress exception
	    	}
	    }
	}
	
	/**
	 * Creates an empty file on first use and returns only the first line. A missing line or a read
	 * error yields "", never null.
	 */
	public static String ReadSettings(Context context, String filename){
	    File tempFile = context.getFileStreamPath(filename);
	    if (!tempFile.exists()) {
	    	WriteSettings(context, "", filename);
	    }
	    
	    FileInputStream fIn = null;
	    InputStreamReader isr = null;
	    BufferedReader br = null;
	    
	    String data = null;
	    try{
	        fIn = context.openFileInput(filename);
	        isr = new InputStreamReader(fIn);
	        br = new BufferedReader(isr);
	        data = br.readLine();
	    }
	    catch(Exception e){
	        //Error Reading Internal File
	    }finally{
	    	try{
	    		br.close();
	    		isr.close();
	    		fIn.close();
	    	}catch (Exception f) {
	    		//Suppress exception while closing stream
	    	}
	    }
	    
	    if (data == null) {
			data = "";
		}
	    return data;
	}
	
	public void addToIgnoreList(String packageName){
		addToIgnoreList(packageName, getActivity());
	}
	
	/**
	 * Stores package names lowercased and comma-separated; a name already present is not added
	 * again.
	 */
	public static void addToIgnoreList(String packageName, Context context){ 
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (!checkInIgnoreList(packageName, context)){
			String data = ReadSettings(context, "ignoreList");
			if (data == ""){
				data = packageName;
			}else{
				data = data + "," + packageName;
			}
			WriteSettings(context, data, "ignoreList");
		}
	}
	
	/**
	 * Rewrites the list without any entry equal to the lowercased name. Example: "a,b,c" with b
	 * removed becomes "a,c".
	 */
	public void removeFromIgnoreList(String packageName){
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (checkInIgnoreList(packageName, getActivity())){
			String data = ReadSettings(getActivity(), "ignoreList");
			String output = "";
			String[] pkgs = data.split(",");
			boolean first = false;
			for (int i=0; i<pkgs.length; i++){
				if (pkgs[i].compareTo(packageName) != 0){
					if (!first){
						output = pkgs[i];
						first = true;
					}else{
						output = output + "," + pkgs[i];
					}
				}
			}
			WriteSettings(getActivity(), output, "ignoreList");
		}
	}
	
	/**
	 * Static form of the removal above, for callers that only have a Context.
	 */
	public static void removeFromIgnoreList(String packageName, Context context){
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (checkInIgnoreList(packageName, context)){
			String data = ReadSettings(context, "ignoreList");
			String output = "";
			String[] pkgs = data.split(",");
			boolean first = false;
			for (int i=0; i<pkgs.length; i++){
				if (pkgs[i].compareTo(packageName) != 0){
					if (!first){
						output = pkgs[i];
						first = true;
					}else{
						output = output + "," + pkgs[i];
					}
				}
			}
			WriteSettings(context, output, "ignoreList");
		}
	}
	
	/**
	 * Matches whole entries only, so "com.a" does not match an entry "com.ab". An empty file
	 * splits into a single empty entry and matches nothing.
	 */
	public static boolean checkInIgnoreList(String packageName, Context context){
		packageName = packageName.toLowerCase(Locale.getDefault());
		String data = ReadSettings(context,"ignoreList");
		String[] pkgs = data.split(",");
		for (int i=0; i<pkgs.length; i++){
			if (pkgs[i].compareTo(packageName) == 0){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Wrapping both sides in commas matches whole entries; for example, data "a.b,c.d" with "c.d"
	 * finds ",c.d," and returns true, while "c" does not match.
	 */
	public static boolean checkStringInData(String data, String packageName){
		packageName = packageName.toLowerCase(Locale.getDefault());

		if (data != null){
			if (("," + data + ",").indexOf("," + packageName + ",") >= 0) { // a whole entry, not part of one
				return true;
			}
		}
		return false;
	}
	
	@SuppressLint("NewApi")
	public static PInfo getAppInfo(ApplicationInfo appInfo, PackageInfo p, Context context){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		PInfo newInfo = new PInfo();
		
		//Getting other information here
		
		//Getting boot and widget related stuff
		String[] pkg_permission = p.requestedPermissions;
		// onboot is set when the package requests RECEIVE_BOOT_COMPLETED.
		if(pkg_permission != null)
			for(int l = 0; l < pkg_permission.length; l++) {
				if(pkg_permission[l].compareToIgnoreCase("android.permission.RECEIVE_BOOT_COMPLETED") == 0)
					newInfo.onboot = true;
			}

		// widget is set when any receiver carries the android.appwidget.provider meta-data key.
		ActivityInfo[] pkg_receivers = p.receivers;
		if(pkg_receivers != null)
			for(int l = 0; l < pkg_receivers.length; l++) {
				Bundle pkg_bundle = pkg_receivers[l].metaData;
				if(pkg_bundle != null) {
					Set<String> arr = pkg_receivers[l].metaData.keySet();
					if(arr != null) {
						Iterator<String> it = arr.iterator();
						while(it.hasNext()) {
							if(it.next().compareToIgnoreCase("android.appwidget.provider") == 0) {
								newInfo.widget = true;
								break;
							}
						}
					}
				}
			}

		newInfo.appname = appInfo.loadLabel(context.getPackageManager()).toString();
		newInfo.pname = p.packageName;
		newInfo.versionName = p.versionName;
		newInfo.versionCode = p.versionCode;
		newInfo.icon = context.getPackageManager().getApplicationIcon(appInfo);


		//Installed date
		String appFile = appInfo.sourceDir;
		// The APK file's last-modified time serves as the install date for sorting.
		File appDir = new File(appFile);					
		newInfo.installDate = appDir.lastModified();


		//Whether movable or not
		int apiLevel = Build.VERSION.SDK_INT;
		newInfo.movable = false;
		newInfo.onSD = false;
		if (apiLevel >= Build.VERSION_CODES.FROYO)
		{
			if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
				newInfo.onSD = true;
			}

			try {
				Field fld = PackageInfo.class.getField("installLocation");

				int installLoc = fld.getInt(p);
				newInfo.movable = false;


				// An app already on external storage counts as movable (it can move back).
				// Otherwise it must be non-system with an AUTO or PREFER_EXTERNAL install
				// location.
				if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					newInfo.movable = true; //App already on SD
				} else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM && 
						(installLoc == INSTALL_LOCATION_PREFER_EXTERNAL || installLoc == INSTALL_LOCATION_AUTO )) {
					newInfo.movable = true; //App movable
				}

			} catch(Throwable e) {
				//Reflection not successful
			}
		}
		
		//Get the code file size
		if (!prefs.getBoolean("showActualSize", true)) {
			// try-with-resources closes the stream; the channel size is the APK length in bytes.
			try (FileInputStream fis = new FileInputStream(appDir)) {
				newInfo.codeSize = fis.getChannel().size();

			} catch (FileNotFoundException e) {
				//Exception caught
				
				e.printStackTrace();
			} catch (Exception e) {
				//Exception caught
				
			}
		}

		return newInfo;
	}
	
	

	@SuppressLint("NewApi")
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		List<PackageInfo> packs = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS |
				PackageManager.GET_META_DATA | PackageManager.GET_RECEIVERS);
		// The ignore list is read once for the whole scan rather than once per app.
		String data = ReadSettings(getActivity(),"ignoreList");
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			ApplicationInfo appInfo = p.applicationInfo;
			
			//Only include apps that have a launch intent
			if(getActivity().getPackageManager().getLaunchIntentForPackage(p.packageName) != null)
			{
				PInfo newInfo = new PInfo();
				
				//Getting other information here
				
				//Getting boot and widget related stuff
				String[] pkg_permission = p.requestedPermissions;
				if(pkg_permission != null)
					for(int l = 0; l < pkg_permission.length; l++) {
						if(pkg_permission[l].compareToIgnoreCase("android.permission.RECEIVE_BOOT_COMPLETED") == 0)
							newInfo.onboot = true;
					}
				
				ActivityInfo[] pkg_receivers;
				pkg_receivers = p.receivers;
				
				if(pkg_receivers != null)
					for(int l = 0; l < pkg_receivers.length; l++) {
						Bundle pkg_bundle = pkg_receivers[l].metaData;
						if(pkg_bundle != null) {
							Set<String> arr = pkg_receivers[l].metaData.keySet();
							if(arr != null) {
								Iterator<String> it = arr.iterator();
								while(it.hasNext()) {
									if(it.next().compareToIgnoreCase("android.appwidget.provider") == 0) {
										newInfo.widget = true;
										break;
									}
								}
							}
						}
					}
	
				newInfo.appname = appInfo.loadLabel(getActivity().getPackageManager()).toString();
				newInfo.pname = p.packageName;
				newInfo.versionName = p.versionName;
				newInfo.versionCode = p.versionCode;
				newInfo.icon = getActivity().getPackageManager().getApplicationIcon(appInfo);
				
				if (checkStringInData(data, newInfo.pname)){
					newInfo.ignored = true;
				} else {
					newInfo.ignored = false;
				}
				
				String appFile = appInfo.sourceDir;
				File appDir = new File(appFile);					
				newInfo.installDate = appDir.lastModified();
				
				
				newInfo.movable = false;
				newInfo.onSD = false;
				// System apps keep movable and onSD false and so always land in the phone tab.
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)
				{
					if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
						newInfo.onSD = true;
					} 
					
					try {						
						Field fld = PackageInfo.class.getField("installLocation");						
						int installLoc = fld.getInt(p);
						newInfo.movable = false;
						
						if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
							newInfo.movable = true; //App already on SD
						} else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM && 
								(installLoc == INSTALL_LOCATION_PREFER_EXTERNAL || installLoc == INSTALL_LOCATION_AUTO )) {
							newInfo.movable = true; //App movable
						}
						
					} catch(Throwable e) {
						//Reflection not successful
					}
				}
				
				// This is true only when actual sizes are on and a measured size exists for the
				// package. Example: on the first load the map is empty, so each app gets its APK
				// length; later reloads take the measured totals.
				if (prefs.getBoolean("showActualSize", true) && 
						(!prefs.getBoolean("showActualSize", true) || actualSizeMap.containsKey(newInfo.pname))){
					if (prefs.getBoolean("showActualSize", true) && 
							actualSizeMap.containsKey(newInfo.pname)){
						newInfo.codeSize = actualSizeMap.get(newInfo.pname);
					}
					
				}else{					
					//Get the code file size
					try (FileInputStream fis = new FileInputStream(appDir)) {
						newInfo.codeSize = fis.getChannel().size();
						
					} catch (FileNotFoundException e) {
						//Exception caught
						
					} catch (Exception e) {
						//Exception caught
						
					}
				}
				
				// Copies the checkbox selection from the previous load. Removing the matched entry
				// shortens later scans.
				if(tempApps != null)
				{
					for (int j=0; j<tempApps.size(); j++)
					{
						if (tempApps.get(j).pname.compareToIgnoreCase(newInfo.pname) == 0)
						{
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
	 * Finds each tab by the "android:switcher:<pagerId>:<position>" tag the pager assigns. Tabs
	 * not yet created or without an adapter are skipped, and they pick up the static lists when
	 * they load.
	 */
	private void refreshListViews(boolean isSearch){
		//Refresh movable apps list
		MoveAppsMovable movableFrag = (MoveAppsMovable) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager_id + ":1");
		if (movableFrag != null && movableFrag.listviewAdapter != null) {
			movableFrag.listviewAdapter.itemsChanged(apps_movable);
			// The empty-list view of the movable tab is attached once; done2 records that this has
			// happened.
			if (!MoveAppsMovable.done2 && !getActivity().isFinishing()){
				//If not intialized
				TextView emptyList = (TextView) getActivity().findViewById(R.id.empty_list_item_movable);
				if (emptyList != null){
					movableFrag.listview.setEmptyView(emptyList);
					MoveAppsMovable.done2 = true;
				}
			}
			
		}
		//Refresh SD apps list
		MoveAppsSD sdFrag = (MoveAppsSD) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager_id + ":2");
		if (sdFrag != null && sdFrag.listviewAdapter != null){
			sdFrag.listviewAdapter.itemsChanged(apps_sd);
		}
		//Refresh phone apps list
		MoveAppsPhone phoneFrag = (MoveAppsPhone) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager_id + ":3");
		if (phoneFrag != null && phoneFrag.listviewAdapter != null){
			phoneFrag.listviewAdapter.itemsChanged(apps_phone);
		}
		//Refresh all app list
		MoveAppsAll allFrag = (MoveAppsAll) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager_id + ":0");
		if (allFrag != null && allFrag.listviewAdapter != null){
			allFrag.listviewAdapter.itemsChanged(apps_all);
		}
		
		
		// During a search the count is left unchanged so it keeps showing the tab's full total.
		if (!isSearch) {
			updateTotalApps(pager.getCurrentItem(), getActivity());
		}
	}
	
	/**
	 * Returns true if any tab's multi-select action mode was open and has been finished.
	 */
	public boolean disableMultipleMode(){
		boolean output = false;
		if (MoveAppsMovable.mActionMode != null){
			MoveAppsMovable.mActionMode.finish();
			output = true;
		}
		if (MoveAppsPhone.mActionMode != null){
			MoveAppsPhone.mActionMode.finish();
			output = true;
		}
		if (MoveAppsSD.mActionMode != null){
			MoveAppsSD.mActionMode.finish();
			output = true;
		}
		if (MoveAppsAll.mActionMode != null){
			MoveAppsAll.mActionMode.finish();
			output = true;
		}
		return output;
	}
	
	/**
	 * Starts selection mode in the tab currently shown, if that tab's fragment exists.
	 */
	private void startMultipleMode() {
		int currentTab = pager.getCurrentItem();
		if (currentTab == 1){
			MoveAppsMovable movableFrag = (MoveAppsMovable) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager_id + ":" + currentTab);
			if (movableFrag != null){
				movableFrag.onListItemSelect();
			}
		}
		else if (currentTab == 2){
			MoveAppsSD sdFrag = (MoveAppsSD) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager_id + ":" + currentTab);
			if (sdFrag != null){
				sdFrag.onListItemSelect();
			}
		}
		else if (currentTab == 3){
			MoveAppsPhone phoneFrag = (MoveAppsPhone) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager_id + ":" + currentTab);
			if (phoneFrag != null){
				phoneFrag.onListItemSelect();
			}
		}
		else if (currentTab == 0){
			MoveAppsAll allFrag = (MoveAppsAll) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager_id + ":" + currentTab);
			if (allFrag != null){
				allFrag.onListItemSelect();
			}
		}
	}
	
	/**
	 * info.position indexes the list for tabType; these are the same lists refreshListViews gives
	 * the adapters, so positions line up.
	 */
	public static ContextMenu getContextMenu(ContextMenu menu, ContextMenuInfo menuInfo, Context context, TabType tabType){
		PInfo app;
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        
        if (tabType == TabType.MOVABLE){
        	app = apps_movable.get(info.position);
        }
		else if (tabType == TabType.SD){
			app = apps_sd.get(info.position);
		}
		else if (tabType == TabType.PHONE){
			app = apps_phone.get(info.position);
		}
		else if (tabType == TabType.ALL){
			app = apps_all.get(info.position);
		}
		else
			app = apps.get(info.position);

        
		menu.setHeaderTitle(app.appname + " " + app.versionName);
		
		Drawable contextIcon = app.icon;
		try{
			// The icon is scaled down to the density-based box, and the original icon is used if
			// scaling fails.
			contextIcon = Bitmap2Drawable(context, MoveAppsFrag.iconResize(contextIcon));
		}catch (Exception e){
			contextIcon = app.icon;
		}
        menu.setHeaderIcon(contextIcon);
		
        // Item ids equal the array indices, so onItemSelected's switch maps ids straight to
        // actions.
        for (int i=0; i<menuItems.length; i++){
        	if (i == 1){
        		//Move to SD
        		if ( !app.onSD && app.movable && tabType == TabType.MOVABLE) {
        			menu.add(0, i, i , menuItems[i] + " / " + context.getString(R.string.move_to_sd));        			
        		}
        		//App details
        		else {
        			menu.add(0, i, i , menuItems[i]);						
        		}
        	}
        	
        	else if (i == menuItems.length-1){
        		//Remove from ignore list / Add to ignore list
        		if (tabType == TabType.MOVABLE)
        		{
        			if (app.ignored){
        				menu.add(0, i, i, ignoreText[1]);							
        			}
        			else{
        				menu.add(0, i, i, ignoreText[0]);			
        			}
        		}
        		//Share App
				else {
					menu.add(0, i, i, menuItems[i]);
				}
        	}	        	
        	
        	else{
        		//Menu item is one of the other stuff without any special characteristics
        		menu.add(0, i, i, menuItems[i]);
        	}
        }

        
        return menu;
	}
	
	/**
	 * The list is chosen from currentSetTab rather than a parameter, so it must be set when the
	 * menu is opened. Always returns true to mark the click as handled.
	 */
	public static boolean onItemSelected(MenuItem item, Context context){
		TabType tabType;
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        
        PInfo app;
        
        tabType = currentSetTab;
        
        if (tabType == TabType.MOVABLE)
        	app = apps_movable.get(info.position);
        else if (tabType == TabType.SD)
        	app = apps_sd.get(info.position);
        else if (tabType == TabType.PHONE)
        	app = apps_phone.get(info.position);
        else if (tabType == TabType.ALL)
        	app = apps_all.get(info.position);
        else
        	app = apps.get(info.position);

            switch (menuItemIndex){
            case 0:
            	//Open the App
            	openApp(app.pname, context);
            	break;
            case 1:
            	//App details with warning windows
            	if (tabType == TabType.MOVABLE){
                	checkWarnings(app, false, context, true);
                }
            	else{
            		openDetails(app.pname, context);
            	}
            	break;
            case 2:
            	//Uninstall app
            	uninstallApp(app.pname, context);
            	break;
            case 3:
            	//View in market
            	openMarket(app.pname, context);
            	break;      	
            // The item with id 4 can mean add to ignore, remove from ignore or share, so its title
            // decides which.
            case 4:
            	//Remove from ignore list, add to ignore list, share app
            	String title = (String) item.getTitle();
            	if (title.compareTo(ignoreText[0]) == 0){
            		//Add to ignore list
            		addToIgnoreList(app.pname, context);
            		// The in-memory entry is updated at once, and removed from the list if ignored
            		// apps are hidden, so the tab reflects the change without a reload.
            		apps_movable.get(info.position).ignored = true;
            		if (hideIgnored){
            			apps_movable.remove(info.position);
            		}
            		//refresh movable listview
            		try{
            			// The movable tab is found through MainActivity's content frame. Any
            			// failure, such as a context that is not MainActivity, just skips the
            			// refresh.
            			MoveAppsMovable movableFrag = (MoveAppsMovable) ((MoveAppsFrag) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame)).getChildFragmentManager().findFragmentByTag("android:switcher:" + pager_id + ":1");
    					if (movableFrag != null && movableFrag.listviewAdapter != null){
    						movableFrag.listviewAdapter.itemsChanged(apps_movable);
    					}
            		}catch(Exception e){
            			
            		}
            	}else if (title.compareTo(ignoreText[1]) == 0){
            		//Remove from ignore list
            		removeFromIgnoreList(app.pname, context);
            		apps_movable.get(info.position).ignored = false;
            		//refresh movable listview
            		try{
            			MoveAppsMovable movableFrag = (MoveAppsMovable) ((MoveAppsFrag) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame)).getChildFragmentManager().findFragmentByTag("android:switcher:" + pager_id + ":1");
	            		if (movableFrag != null && movableFrag.listviewAdapter != null){
	            			movableFrag.listviewAdapter.itemsChanged(apps_movable);
						}
            		}catch(Exception e){
            			
            		}
            	}else{
            		//Share App
            		shareApp(app.appname, app.pname, context);
            	}
            	break;
            }
        
        return true;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Registered only between onResume and onPause, so broadcasts while paused are not seen here.
	 */
	private class RefreshListener extends BroadcastReceiver {
		   
		@Override
		public void onReceive(Context context, Intent intent) {
			//Refresh the app lists on the refresh broadcast
			
			if (cacheCleared) {
				Toast.makeText(getActivity(), getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
				cacheCleared = false;			}
			
			onResumeMethods();
		}
	}
	
	/**
	 * Any resumed instance of this fragment reloads its lists when this broadcast arrives.
	 */
	public static void CallRefreshBroadcast(Context context) {
		//call refresh broadcast
		Intent intent = new Intent();
    	intent.setAction(MoveAppsFrag.BROADCAST_ACTION);
        context.sendBroadcast(intent);
	}
	
	public void SetIconSizeBasedOnDPI(){
		SetIconSizeBasedOnDPI(getActivity());
	}
	
	/**
	 * Maps screen density to the icon box: low 36, medium 48, high 72, xhigh 96 on API 9+, xxhigh
	 * 144 on API 16+, and 72 for anything else.
	 */
	public static void SetIconSizeBasedOnDPI(Context context){
		int density = context.getResources().getDisplayMetrics().densityDpi;
		int sdk_int = Build.VERSION.SDK_INT;
		
		if (density == DisplayMetrics.DENSITY_LOW){
			iconMaxWidth = 36;
			iconMaxHeight = 36;
		}
		else if (density == DisplayMetrics.DENSITY_MEDIUM){
			iconMaxWidth = 48;
			iconMaxHeight = 48;
		}
		else if (density == DisplayMetrics.DENSITY_HIGH){
			iconMaxWidth = 72;
			iconMaxHeight = 72;
		}
		else if (sdk_int >= Build.VERSION_CODES.GINGERBREAD && density == DisplayMetrics.DENSITY_XHIGH){
			iconMaxWidth = 96;
			iconMaxHeight = 96;
		}		
		else if (sdk_int >= Build.VERSION_CODES.JELLY_BEAN && density == DisplayMetrics.DENSITY_XXHIGH){
			iconMaxWidth = 144;
			iconMaxHeight = 144;
		}
		else {
			iconMaxWidth = 72;
			iconMaxHeight = 72;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		 
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.moveapps, menu);
		
		// Hide the menu item at index 3
		menu.getItem(3).setVisible(false);
		
		// Show "X App(s)" in action bar
		View count = MenuItemCompat.getActionView(menu.findItem(R.id.appCountLayout));
		TextView appCount = (TextView) count.findViewById(R.id.appCount);
		TextView appGrammer = (TextView) count.findViewById(R.id.appGrammer);       
		// 0 and 1 both use the singular label; 2 or more use the plural.
		if (pubTotalApps <= 1) {
			appCount.setText(pubTotalApps + "");
			appGrammer.setText(getActivity().getString(R.string.app));
		} else {
			appCount.setText(pubTotalApps + "");
			appGrammer.setText(getActivity().getString(R.string.apps));
		}
		
		//Show the menu item at index 4 only on the movable and SD tabs
		if (currentTabIndex == 1 || currentTabIndex == 2) {
			menu.getItem(4).setVisible(true);
		} else {
			menu.getItem(4).setVisible(false);
		}
		
		//SearchViewCode
		final MenuItem searchMenuItem = menu.findItem(R.id.action_search);		
				        
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem); // SearchView         
    
        
        searchView.setQueryHint(getString(R.string.search_apps));
        
        searchView.setOnQueryTextListener(new OnQueryTextListener() {
        	
            @Override
            public boolean onQueryTextSubmit(String query) {            	
            	
            	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            	
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) 
            {
            	// Query changes filter only after the search box has been opened.
            	if (searchViewShown) {
	            	searchText = newText.toLowerCase(Locale.getDefault());
	            	categorizeApps(true);
            	}
				return true;
            }
        });        
        // Closing the search restores the drawer indicator and shows the unfiltered lists.
        searchView.setOnCloseListener(new OnCloseListener() {            
        	@Override
        	public boolean onClose() {
        		((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        		searchViewShown = false;
        		searchText = "";
        		categorizeApps(false);
                return false;
            }
        });
        
        searchView.setOnSearchClickListener(new OnClickListener() {			
			@Override
            public void onClick(View v) {
				//Hide the drawer indicator while searching
				((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
				
				searchViewShown = true;
            }
        });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	    	 case android.R.id.home:
	    		 //Clear search on home click
	    		 clearSearch();
	    		 return true;
	         case R.id.action_refresh:
	        	 //reload app list
	        	 if (!refreshing){
		        	 appNewInstance = true;
		        	 showClearCacheDialog = true;
		        	 refreshing = true;
		    		 onResumeMethods();
	        	 }
	             break;
	         case R.id.action_sortBy:
	        	 //Pop up menu alerts with check boxes for sorting option
	        	 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        	 final int sortDefault = prefs.getInt("sorting", 0);
	        	 
	        	 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        	 builder.setTitle(R.string.sort_apps_by);
	        	 builder.setSingleChoiceItems(sortingOption, sortDefault, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						// Picking the current option changes nothing. Otherwise the choice is
						// saved, both lists are re-sorted and the tabs are rebuilt.
						if (sortDefault != item) {
							Editor editor = prefs.edit();
							editor.putInt("sorting", item);
							editor.commit();	
							
							comparator = getComparator(item);						
							Collections.sort(apps, comparator);
							Collections.sort(allApps, comparator);
							categorizeApps(false);
						}
						dialogInterface.dismiss();
					}
				});
	        	 AlertDialog alert = builder.create();
	        	 alert.show();
	             break;
	         case R.id.action_multipleMode:
	        	 //Activate multiple mode
	        	 startMultipleMode();
	             break;
	         // Move-all walks the movable list when started on tab 1 and the SD list from any
	         // other tab. The first app is processed right away, and each later resume advances
	         // the walk.
	         case R.id.action_moveall:
	        	 //Move all
	        	 moveAllApps = true;
	    		 moveAllAppsCount = 0;
	    		 if (currentTabIndex == 1){
	    			 moveAllTabName = TabType.MOVABLE;
	    		 }
	    		 else{
	    			 moveAllTabName = TabType.SD;
	    		 }
	    		 onResumeMethods();
	             break;
	         case R.id.action_clearCache:
	         //Clear Cache
				clearCacheDialog(true);
				break;
	         default:
	        	 break;
	     }

	     return super.onOptionsItemSelected(item);
	 }
	
	/**
	 * Returns whether an open search was closed, so a caller can tell if the event was used.
	 */
	public boolean clearSearch() {
		boolean cleared;
		if (searchView != null && searchViewShown) {
			searchView.onActionViewCollapsed();
			searchView.setQuery("", false);
			((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
			searchViewShown = false;
			cleared = true;
		} else {
			cleared = false;
		}
		
		return cleared;
	}
}
