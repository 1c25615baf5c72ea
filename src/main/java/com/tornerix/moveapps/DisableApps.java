/*
 * Lists the system-flagged apps on the device that are neither home-screen apps nor signed with
 * the platform key. It splits them into an enabled tab and a disabled tab, and lets the user
 * disable or enable a selection by opening each app's details screen in turn. refreshAppsList runs
 * getInstalledApps on a background thread and posts message 3, so the UI thread sorts allApps and
 * pushes the two halves into the tab fragments through updateListViews. It then requests every
 * app's size by reflection and posts message 3 again once the last size callback arrives. A batch
 * lives in the static processQueue, processQueueCount and processName, and each onResume or
 * refresh broadcast advances it by one package through onResumeMethods.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.tornerix.TabViewSupport.view.SlidingTabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Most state is static, so it outlives a single instance and is shared with the code that reads
 * it, such as the child tab fragments.
 */
public class DisableApps extends Fragment {

    /**
     * Replaced by each background load and sorted in place on the UI thread before being split
     * into tabs.
     */
    public static ArrayList<HPInfo> allApps;
    public static Comparator<HPInfo> comparator;
    /**
     * Shown on fresh creation or by refreshAppsList(true), and dismissed by message 3 while
     * appNewInstance is set.
     */
    public static ProgressDialog dialog;
    /**
     * Package names waiting for their details screen; processQueueCount is the index of the next
     * one to open.
     */
    public static ArrayList<String> processQueue = new ArrayList<>();
    public static int processQueueCount = 0;
    /**
     * Batch mode: "disable" or "enable" while a batch runs, empty when idle.
     */
    public static String processName = "";
    /**
     * Package name to size in bytes from the last completed size pass; getInstalledApps prefers
     * these values over the APK file length.
     */
    public static Map<String, Long> actualSizeMap = new HashMap<>();
    /**
     * True while a loading dialog is pending; the next message 3 dismisses it and clears the flag.
     */
    public static boolean appNewInstance = false;
    public static boolean fromSettings = false;
    /**
     * 0 is the enabled tab and 1 the disabled tab; it decides which menu action is visible and
     * which fragment getCurrentFragment returns.
     */
    public static int currentTab = 0;
    public static int pubDisabledApps = 0, pubEnabledApps = 0, pubTotalApps = 0;
    public static boolean searchActive = false;
    public static boolean activatedMultiSelect = false;
    /**
     * Action sent by CallRefreshBroadcast and received by RefreshListener while this fragment is
     * resumed.
     */
    public static String BROADCAST_ACTION = "com.tornerix.moveapps.refreshDisableApps";
    /**
     * Filled during one size pass and copied into actualSizeMap only when the pass completes, so
     * readers never see a half-filled map.
     */
    public Map<String, Long> tempSizeMap = new HashMap<>();
    public SearchView searchView;
    public String searchText = "";
    DisableAppsFragmentAdapter adapter;
    ViewPager pager;
    private SlidingTabLayout mSlidingTabLayout;

    CharSequence[] sortingOption = null;
    /**
     * Set when the stored version code differs from the current one; message 3 then shows the help
     * screen once and clears it.
     */
    private static boolean firstRun = false;
    private static boolean showFloatingView = true;
    private RefreshListener refreshListener = new RefreshListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.disable_apps, null);

        // Starts empty so that updateListViews has a list to sort even before the first load
        // finishes.
        allApps = new ArrayList<>();
        sortingOption = getResources().getStringArray(R.array.sorting_options);

        adapter = new DisableAppsFragmentAdapter(getChildFragmentManager());

        pager = (ViewPager) view.findViewById(R.id.pagerDisableApps);
        pager.setAdapter(adapter);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.indicator);
        mSlidingTabLayout.setViewPager(pager);
        mSlidingTabLayout
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {

                    }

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
                });
        // Lets the first message 3 dismiss the loading dialog shown below.
        appNewInstance = true;

        // Only a fresh creation shows the dialog; a recreation from saved state loads without it,
        // and any failure to show it is ignored.
        if (savedInstanceState == null) {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            try {
                if (dialog.isShowing()) dialog.dismiss();
                dialog.show();
            } catch (Exception ex) {
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default of 0 makes a first install count as new; storing the current code means the
        // help appears once per version.
        if (prefs.getInt("versionDB", 0) != HomeActivity.CURRENT_VERSION_CODE) {
            firstRun = true;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("versionDB", HomeActivity.CURRENT_VERSION_CODE);
            editor.commit();
        }

        setHasOptionsMenu(true);
        // The pager starts on its first page, but the static field may still hold a value from an
        // earlier instance.
        currentTab = 0;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed and is unregistered in onPause;
        // registration errors are ignored.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BROADCAST_ACTION);
            getActivity().registerReceiver(refreshListener, filter);
        } catch (Exception ex) {
        }
        // Shared with RefreshListener, so a broadcast acts exactly like a resume.
        onResumeMethods();
    }

    /**
     * Rereads the sort and floating-view preferences. While a batch runs, it opens the next queued
     * package and returns without reloading. Once the index reaches the queue size, it resets the
     * batch, clears the current tab's selection and falls through to a reload. Example with three
     * packages: the menu action opens the first and sets the index to 1, the next two resumes open
     * the second and third, and the fourth finds 3 equal to the size and resets.
     */
    public void onResumeMethods() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        comparator = getComparator(prefs.getInt("dbsorting", 0));
        showFloatingView = prefs.getBoolean("floatingView", true);

        if (processName != "") {
            if (processQueueCount < processQueue.size()) {
                String pname = processQueue.get(processQueueCount);
                if (processName == "disable") {
                    HomeActivity.openDetails(pname, getActivity());
                    HomeActivity.showHelpMessage(getString(R.string.disable_msg));
                } else {
                    HomeActivity.openDetails(pname, getActivity());
                    HomeActivity.showHelpMessage(getString(R.string.enable_msg));
                }
                processQueueCount++;
                return;
            } else {
                processName = "";
                processQueueCount = 0;
                processQueue = new ArrayList<>();
                // Clears the selection in whichever tab is current when the batch ends.
                getCurrentFragment().itemsAdapter.clearSelections();
            }
        }

        refreshAppsList(false);
    }

    /**
     * Returns true if the package declares a home-screen activity, or if its first signature
     * equals the first signature of the "android" package. Returns false if the platform package
     * can't be found. getInstalledApps drops every package for which this is true.
     */
    private boolean isThisASystemPackage(PackageInfo mPackageInfo) {
        try {
            PackageManager mPm = getActivity().getPackageManager();

            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setPackage(mPackageInfo.packageName);
            List<ResolveInfo> homes = mPm.queryIntentActivities(intent, 0);
            // A package with a HOME category activity counts as system, whatever its signature.
            if ((homes != null) && (homes.size() > 0)) return true;

            PackageInfo systemPackageInfo = mPm.getPackageInfo(
                    "android", PackageManager.GET_SIGNATURES);
            // Only the first signature of each package is compared.
            return mPackageInfo != null && mPackageInfo.signatures != null &&
                    systemPackageInfo.signatures[0].equals(mPackageInfo.signatures[0]);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * With showLoader the "refreshing" dialog is shown, and appNewInstance is set so message 3
     * dismisses it. Everything else happens on a new thread, and any exception there ends the work
     * silently.
     */
    public void refreshAppsList(final boolean showLoader) {
        if (showLoader) {
            appNewInstance = true;
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.refreshing_alt));
            dialog.setCancelable(false);
            try {
                if (dialog.isShowing()) dialog.dismiss();
                dialog.show();
            } catch (Exception ex) {
            }
        }

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sizes here come from actualSizeMap of the previous pass, so the first
                    // display can already show measured sizes.
                    allApps = getInstalledApps();
                    // Message 3 sorts allApps on the UI thread, so the size requests go through this
                    // copy in load order; each callback writes to its own app, and the last one to
                    // arrive publishes.
                    final ArrayList<HPInfo> loaded = new ArrayList<>(allApps);
                    // First publish: show the list straight away, before any size callback
                    // arrives.
                    messageHandler.sendEmptyMessage(3);

                    // When set, the external storage sizes are added to each total.
                    final boolean sizeOnSD = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("sizeOnSD", false);

                    // A fresh map per pass, so entries from an earlier pass don't mix in.
                    tempSizeMap = new HashMap<>();

                    final int apiLevel = Build.VERSION.SDK_INT;

                    // A one-element array so the anonymous observers can decrement it; it also
                    // serves as their lock. Each app decrements it exactly once, either from the
                    // system callback or from the manual null call on failure. With 40 apps, 39
                    // callbacks leave it at 1 and the 40th publishes. An empty list posts no
                    // second message.
                    final int[] sizesLeft = { loaded.size() };
                    for (int i = 0; i < loaded.size(); i++) {
                        final HPInfo app = loaded.get(i);
                        PackageManager pm = getActivity().getPackageManager();
                        IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                                    throws RemoteException {
                                synchronized (sizesLeft) {
                                    if (pStats != null) {
                                        // Internal total is code plus data plus cache; on API 14
                                        // or later with sizeOnSD, the five external parts are
                                        // added.
                                        long appSize = pStats.codeSize + pStats.dataSize + pStats.cacheSize;
                                        if (sizeOnSD && apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                            appSize += pStats.externalCacheSize + pStats.externalCodeSize + pStats.externalDataSize + pStats.externalMediaSize + pStats.externalObbSize;
                                        }

                                        // The size is written onto the app only when the
                                        // callback's package matches it, ignoring case.
                                        if (app.pname.equalsIgnoreCase(pStats.packageName))
                                            app.codeSize = appSize;

                                        tempSizeMap.put(pStats.packageName, appSize);
                                    }

                                    // The callback that brings the count to zero publishes the
                                    // collected sizes and triggers a second redraw.
                                    if (--sizesLeft[0] == 0) {
                                        actualSizeMap = new HashMap<>(tempSizeMap);
                                        messageHandler.sendEmptyMessage(3);
                                    }
                                }
                            }
                        };

                        try {
                            // getPackageSizeInfo isn't part of the public PackageManager API, so
                            // it is looked up by reflection on the runtime class.
                            Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);

                            try {
                                getPackageSizeInfo.invoke(pm, app.pname, observer);
                            } catch (Exception e) {
                                // If the call fails, the observer is run by hand with no stats so
                                // the counter still reaches zero.
                                observer.onGetStatsCompleted(null, false);
                            }
                        } catch (Exception e) {
                            // The same applies when the method can't be found at all.
                            observer.onGetStatsCompleted(null, false);
                        }
                    }
                } catch (Exception ex) {
                }
            }

        });
        th.start();
    }

    /**
     * Sorts allApps in place with the current comparator, then splits it by the enabled flag. When
     * searching with non-empty text, it keeps only names whose default-locale lowercase form
     * contains searchText, which callers lowercase already. Each list goes to its tab fragment,
     * and a tab whose fragment or adapter doesn't exist yet is skipped.
     */
    private void updateListViews(boolean isSearch) {
        Collections.sort(allApps, comparator);
        ArrayList<HPInfo> enabled_tempApps = new ArrayList<>();
        ArrayList<HPInfo> disabled_tempApps = new ArrayList<>();
        Locale defaultLocale = Locale.getDefault();

        if (isSearch && searchText != null && searchText.compareTo("") != 0) {
            for (int i = 0; i < allApps.size(); ++i) {
                HPInfo temp_pi = allApps.get(i);
                if (temp_pi.appname.toLowerCase(defaultLocale).contains(searchText)) {
                    // Stores the app's position in the sorted full list on the app while
                    // filtering.
                    temp_pi.oldID = i;

                    if (temp_pi.enabled)
                        enabled_tempApps.add(temp_pi);
                    else
                        disabled_tempApps.add(temp_pi);
                }
            }
        } else {
            for (int i = 0; i < allApps.size(); ++i) {
                HPInfo temp_pi = allApps.get(i);

                if (temp_pi.enabled)
                    enabled_tempApps.add(temp_pi);
                else
                    disabled_tempApps.add(temp_pi);
            }
        }

        // Child fragments are found by the tag "android:switcher:<pager id>:<position>"; position
        // 0 holds enabled apps and 1 disabled ones.
        DisableAppsFragment enabledFragment = (DisableAppsFragment) getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + 0);

        DisableAppsFragment disabledFragment = (DisableAppsFragment) getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + 1);

        if (enabledFragment != null && enabledFragment.itemsAdapter != null) {
            String tabTitle = String.format(getString(R.string.hideable_manual), enabled_tempApps.size() + "");
            tabTitle.toUpperCase(defaultLocale);

            // The public counts change only when the matching tab fragment is present.
            pubEnabledApps = enabled_tempApps.size();
            enabledFragment.itemsAdapter.itemsChanged(enabled_tempApps);
            enabledFragment.checkForEmpty();
        }

        if (disabledFragment != null && disabledFragment.itemsAdapter != null) {
            String tabTitle = String.format(getString(R.string.hidden_manual), disabled_tempApps.size() + "");
            tabTitle.toUpperCase(defaultLocale);

            pubDisabledApps = disabled_tempApps.size();
            disabledFragment.itemsAdapter.itemsChanged(disabled_tempApps);
            disabledFragment.checkForEmpty();
        }
    }

    /**
     * Keeps packages with FLAG_SYSTEM set that isThisASystemPackage rejects. For each one it fills
     * in the label, names, version, icon, APK path, modification time, enabled state and size.
     */
    private ArrayList<HPInfo> getInstalledApps() {
        ArrayList<HPInfo> res = new ArrayList<>();
        List<PackageInfo> packs = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            ApplicationInfo appInfo = p.applicationInfo;

            // A bit test: the flag must be set among the application's other flags.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                HPInfo newInfo = new HPInfo();
                newInfo.appname = appInfo.loadLabel(getActivity().getPackageManager())
                        .toString();
                newInfo.pname = p.packageName;
                newInfo.versionName = p.versionName;
                newInfo.versionCode = p.versionCode;

                try {
                    newInfo.icon = appInfo.loadIcon(getActivity()
                            .getPackageManager());
                } catch (OutOfMemoryError e) {
                    newInfo.icon = getResources().getDrawable(
                            R.drawable.app_default);
                }

                newInfo.apkFilePath = new File(appInfo.sourceDir).getAbsolutePath();
                String appFile = appInfo.sourceDir;
                File appDir = new File(appFile);
                // The APK file's modification time stands in as the install date;
                // File.lastModified gives 0 when the file can't be read.
                newInfo.installDate = appDir.lastModified();
                newInfo.enabled = appInfo.enabled;
                newInfo.onSD = false;

                if (!isThisASystemPackage(p)) {
                    // onSD is true only when FLAG_EXTERNAL_STORAGE is set.
                    if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                        newInfo.onSD = true;

                    // A package measured in the previous pass keeps that size. A package not yet
                    // in the map gets its APK file length until a pass completes, and keeps the
                    // default size if the file can't be opened.
                    if (actualSizeMap.containsKey(newInfo.pname)) {
                        newInfo.codeSize = actualSizeMap.get(newInfo.pname);
                    } else {
                        try (FileInputStream fis = new FileInputStream(appDir)) {
                            newInfo.codeSize = fis.getChannel().size();
                        } catch (Exception ex) {
                        }
                    }
                    res.add(newInfo);
                }

            }
        }
        return res;
    }

    /**
     * Maps the stored sort index to a comparator: 0 name ascending, 1 name descending, 2 size
     * ascending, 3 size descending, 4 date ascending, 5 date descending. Any other value falls
     * back to name ascending. It also assigns the static comparator as a side effect.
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

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.app_disableapps_toolbar, menu);
        final MenuItem menuItemSearchView = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearchView);
        searchView.setQueryHint(Html.fromHtml("<font color = #bac6cb>" + getResources().getString(R.string.search_apps) + "</font>"));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Submitting only hides the keyboard, because the list is already filtered.
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (searchActive) {
                    // Lowercased with the default locale to match the lowercasing of names in
                    // updateListViews.
                    searchText = newText.toLowerCase(Locale.getDefault());
                    updateListViews(true);
                }
                return true;
            }

        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchActive = false;
                searchText = "";
                updateListViews(false);
                // Returning false lets the SearchView carry out its default close behaviour after
                // the lists are reset.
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
        // The enabled tab offers only disable, and the disabled tab offers only enable.
        if (currentTab == 0) {
            menu.findItem(R.id.action_disable).setVisible(true);
            menu.findItem(R.id.action_enable).setVisible(false);
        } else {
            menu.findItem(R.id.action_disable).setVisible(false);
            menu.findItem(R.id.action_enable).setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ArrayList<HPInfo> temp_info;
        String pname;
        switch (item.getItemId()) {
            case android.R.id.home:
                clearSearch();
                return true;
            case R.id.action_sortBy:
                // The stored sort index preselects the matching entry in the choice list.
                int sortDefault = PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).getInt(
                                "dbsorting", 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.sort_by));
                builder.setSingleChoiceItems(sortingOption, sortDefault, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item) {
                        // Only a changed choice is saved and applied; picking the current one just
                        // closes the dialog.
                        if (sortDefault != item) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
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
            case R.id.action_disable:
                // Queues the selected package names from the current tab, sets the mode and opens
                // the first package here. An empty selection shows a toast and leaves the mode
                // untouched.
                processQueue = new ArrayList<>();
                temp_info = new ArrayList<>(getCurrentFragment().getSelectedItems());
                if (temp_info.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                for (int i = 0; i < temp_info.size(); ++i) {
                    HPInfo temp_pi = temp_info.get(i);
                    processQueue.add(temp_pi.pname);
                }

                processName = "disable";

                // Set to 1 because package 0 is opened right here, so onResumeMethods continues
                // with the second.
                processQueueCount = 1;
                pname = processQueue.get(0);
                HomeActivity.openDetails(pname, getActivity());
                HomeActivity.showHelpMessage(getString(R.string.disable_msg));
                break;
            // Mirrors the disable case, using the enable mode and message.
            case R.id.action_enable:
                processQueue = new ArrayList<>();
                temp_info = new ArrayList<>(getCurrentFragment().getSelectedItems());
                if (temp_info.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                for (int i = 0; i < temp_info.size(); ++i) {
                    HPInfo temp_pi = temp_info.get(i);
                    processQueue.add(temp_pi.pname);
                }

                processName = "enable";

                processQueueCount = 1;
                pname = processQueue.get(0);
                HomeActivity.openDetails(pname, getActivity());
                HomeActivity.showHelpMessage(getString(R.string.enable_msg));
                break;
            default:
                break;
        }

        // Every case except home ends here and returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes and empties the search view only when a search is open. Returns true when there was
     * something to close, and false otherwise.
     */
    public boolean clearSearch() {
        if (searchView != null && searchActive) {
            searchView.onActionViewCollapsed();
            // searchActive is still true at this point, so if the query listener fires for this
            // change, the lists are rebuilt unfiltered before the flag is cleared.
            searchView.setQuery("", false);
            searchActive = false;
            return true;
        }
        return false;
    }

    /**
     * Returns null if the fragment for the current tab hasn't been created.
     */
    public DisableAppsFragment getCurrentFragment() {
        return (DisableAppsFragment) getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + currentTab);
    }

    /**
     * Clears selections in both tab fragments, found by the same tag pattern as in
     * updateListViews.
     */
    public void clearTabsSelection() {
        DisableAppsFragment enabledFragment = (DisableAppsFragment) getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + 0);
        enabledFragment.itemsAdapter.clearSelections();

        DisableAppsFragment disabledFragment = (DisableAppsFragment) getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + 1);
        disabledFragment.itemsAdapter.clearSelections();
    }

    /**
     * Acts only while multi-select is active; returns whether it cleared anything.
     */
    public boolean clearSelections() {
        if (activatedMultiSelect) {
            clearTabsSelection();
            return true;
        }
        return false;
    }

    /**
     * Reacts to BROADCAST_ACTION by advancing a batch or reloading, the same as a resume.
     */
    private class RefreshListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onResumeMethods();
        }
    }

    /**
     * Created without a Looper argument, so it runs on the thread that builds the fragment. It
     * handles only message 3: it redraws the lists, filtered when a search has text, dismisses a
     * pending loading dialog once, clears fromSettings and shows the first-run help once. Any
     * exception in this work is dropped.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    try {
                        // Filtering needs an open search with text and an existing search view;
                        // otherwise the full lists are shown.
                        if (searchActive && searchText.compareTo("") != 0 && searchView != null) {
                            updateListViews(true);
                        } else {
                            updateListViews(false);
                        }

                        if (appNewInstance) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ex) {
                            }
                            appNewInstance = false;
                        }
                        if (fromSettings) {
                            fromSettings = false;
                        }
                        if (firstRun) {
                            HomeActivity.firstLaunchAbout(getActivity(), R.string.disable_apps, R.string.disable_bloatware_help);
                            firstRun = false;
                        }
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        try {
            getActivity().unregisterReceiver(refreshListener);
        } catch (Exception ex) {
        }
        super.onPause();
    }

    /**
     * Has an effect only while some instance is resumed and has its receiver registered.
     */
    public static void CallRefreshBroadcast(Context context) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION);
        context.sendBroadcast(broadcast);
    }

    /**
     * Newest first; wrapping the times in Date orders them the same as comparing the millisecond
     * values.
     */
    class AppSortByDateDesc implements Comparator<HPInfo> {
        @Override
        public int compare(HPInfo o1, HPInfo o2) {
            Date d1 = new Date(o1.installDate);
            Date d2 = new Date(o2.installDate);

            return d2.compareTo(d1);
        }
    }

    /**
     * Oldest first by APK modification time.
     */
    class AppSortByDateAsc implements Comparator<HPInfo> {
        @Override
        public int compare(HPInfo o1, HPInfo o2) {
            Date d1 = new Date(o1.installDate);
            Date d2 = new Date(o2.installDate);

            return d1.compareTo(d2);
        }
    }

    /**
     * Largest first; Long.compare avoids the overflow a subtraction of two sizes could cause.
     */
    class AppSortBySizeDesc implements Comparator<HPInfo> {
        @Override
        public int compare(HPInfo o1, HPInfo o2) {
            return Long.compare(o2.codeSize, o1.codeSize);
        }
    }

    class AppSortBySizeAsc implements Comparator<HPInfo> {
        @Override
        public int compare(HPInfo o1, HPInfo o2) {
            return Long.compare(o1.codeSize, o2.codeSize);
        }
    }

    /**
     * Z to A, ignoring case.
     */
    class AppSortByNameDesc implements Comparator<HPInfo> {
        @Override
        public int compare(HPInfo o1, HPInfo o2) {
            return o2.appname.compareToIgnoreCase(o1.appname);
        }
    }

    /**
     * A to Z, ignoring case; also the fallback order for unknown sort indexes.
     */
    class AppSortByNameAsc implements Comparator<HPInfo> {
        @Override
        public int compare(HPInfo o1, HPInfo o2) {
            return o1.appname.compareToIgnoreCase(o2.appname);
        }
    }
}
