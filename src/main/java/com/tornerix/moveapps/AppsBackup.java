/*
 * Builds a two-tab screen: tab 0 lists installed, launchable, non-system apps and tab 1 lists the
 * APK files found in the backup folder, and from it the user can back up, uninstall, restore,
 * share or delete them. A worker thread loads both lists into the static allApps and backupApps,
 * then posts message 3 to messageHandler. That handler sorts, filters by the search text and hands
 * copies to the two child fragments found by pager tag. Batch actions pass their work through
 * shared static queues. Uninstalls advance one package per onResume, and a BROADCAST_ACTION
 * broadcast runs the same resume path to force a refresh.
 */
package com.tornerix.moveapps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppsBackup extends Fragment {
    /**
     * Master list for tab 0, replaced on each refresh by the worker thread and sorted in place by
     * updateListViews before being copied to the tab adapter.
     */
    public static ArrayList<HPInfo> allApps;
    /**
     * Master list for tab 1, built from the APK files in backupDirPath.
     */
    public static ArrayList<HPInfo> backupApps;
    /**
     * Shared sort order for both tabs, rebuilt from the "absorting" preference on every resume and
     * whenever getComparator runs.
     */
    public static Comparator<HPInfo> comparator;

    public static ProgressDialog dialog;
    public static ProgressDialog prProgress;

    /**
     * Package names waiting to be uninstalled. They are stepped through one per resume, with
     * processQueueCount as the index of the next one.
     */
    public static ArrayList<String> processQueue = new ArrayList<String>();
    /**
     * Entries for the current backup, restore or delete batch. It is rebuilt from the selection
     * each time one of those actions starts and then read by the child fragment or by
     * restoreSelectedApps.
     */
    public static ArrayList<BackupInfo> processQueueBackup = new ArrayList<BackupInfo>();

    /**
     * Index into processQueue of the next package to uninstall. It is set to 1 when the batch
     * starts, because item 0 is launched at once.
     */
    public static int processQueueCount = 0;
    /**
     * Name of the batch in progress. A non-empty value makes onResumeMethods advance the queue
     * instead of refreshing the lists.
     */
    public static String processName = "";

    /**
     * Set whenever a loading dialog is shown, so that the handler knows it must dismiss that
     * dialog once the lists are updated.
     */
    public static boolean appNewInstance = false;
    public static boolean fromSettings = false;
    public static int currentTab = 0;
    private static boolean firstRun = false;
    public static int pubTotalApps = 0;

    /**
     * Directory that saveApkFile writes into and that getAllApkInfo scans. It must be set before
     * either one runs.
     */
    public static String backupDirPath = "";
    /**
     * True from the moment the search icon is clicked until the search closes or is cleared. Query
     * changes are only applied while it is true.
     */
    public static boolean searchActive = false;

    public static String BACKUP_FOLDER = "ManageApps-Backup";
    public static boolean activatedMultiSelect = false;
    /**
     * Preference key for the time, in milliseconds, of the last backup.
     */
    public static String LAST_BACKUP = "LAST_BACKUP";
    /**
     * Action string shared by CallRefreshBroadcast and the receiver registered in onResume.
     */
    public static String BROADCAST_ACTION = "com.tornerix.moveapps.refreshAppBackup";

    AppsBackupFragmentAdapter adapter;
    private SlidingTabLayout mSlidingTabLayout;
    ViewPager pager;
    public SearchView searchView;

    CharSequence[] sortingOption = null;
    public String searchText = "";

    /**
     * Receiver kept as a field so that onPause can unregister the same instance that onResume
     * registered.
     */
    private RefreshListener refreshListener = new RefreshListener();

    /**
     * Builds the pager and tabs, shows the loading dialog on a fresh start, and flags the first
     * run of a new app version. The actual list load happens later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.apps_backup, null);

        // Empty lists make sure the sort and filter code never sees null before the first load
        // finishes.
        allApps = new ArrayList<HPInfo>();
        backupApps = new ArrayList<HPInfo>();

        sortingOption = getResources().getStringArray(R.array.sorting_options);
        adapter = new AppsBackupFragmentAdapter(getChildFragmentManager());

        pager = (ViewPager) view.findViewById(R.id.pagerAppsBackup);
        pager.setAdapter(adapter);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.indicator);
        mSlidingTabLayout.setViewPager(pager);

        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Switching tabs ends any search, rebuilds the menu for the new tab and clears
                // selections on both tabs, so that an action never works on items picked on the
                // other tab.
                currentTab = position;
                clearSearch();
                getActivity().supportInvalidateOptionsMenu();
                clearTabsSelection();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Without this flag, the handler would leave the dialog below on screen.
        appNewInstance = true;
        // On a recreated fragment (savedInstanceState present) no loading dialog is shown.
        if (savedInstanceState == null) {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);

            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.show();
            } catch (Exception e) {
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored "versionAB" differs from the current version code on the first launch after
        // an install or update. The handler then shows the help dialog once and clears firstRun.
        if (prefs.getInt("versionAB", 0) != HomeActivity.CURRENT_VERSION_CODE) {
            firstRun = true;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("versionAB", HomeActivity.CURRENT_VERSION_CODE);
            editor.commit();
        }

        setHasOptionsMenu(true);
        // Always start on tab 0, matching the pager's initial page.
        currentTab = 0;
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BROADCAST_ACTION);
            // An exception during registration is ignored, so the fragment still loads its lists.
            getActivity().registerReceiver(refreshListener, intentFilter);
        }
        catch (Exception e) {}

        onResumeMethods();
    }

    /**
     * Runs on every resume and on every refresh broadcast. It either launches the next queued
     * uninstall and returns without refreshing, or ends the batch and reloads both lists.
     */
    public void onResumeMethods() {
        comparator = getComparator(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("absorting", 0));

        if (processName != "") {
            // Example with three packages: the menu action uninstalls index 0 and sets the count
            // to 1. The following resumes uninstall index 1 (count 2) and index 2 (count 3). On
            // the fourth resume 3 is not less than 3, so the queue is reset and the lists refresh.
            if (processQueueCount < processQueue.size()) {
                String pname = processQueue.get(processQueueCount);

                if (processName == "uninstall") {
                    HomeActivity.uninstallApp(pname, getActivity());
                }

                processQueueCount++;
                return;
            } else {
                processName = "";
                processQueueCount = 0;
                processQueue = new ArrayList<String>();
                // The batch is over, so the selection that started it is cleared before the lists
                // reload.
                getCurrentFragment().itemsAdapter.clearSelections();
            }
        }

        // No loader is shown here; only the first load, from onCreateView, has a dialog.
        refreshAppsList(false);
    }


    /**
     * Counts a package as system if it declares a HOME activity, or if its first signature equals
     * the first signature of the "android" package. A package missing at lookup time counts as not
     * system.
     */
    private boolean isThisASystemPackage(PackageInfo mPackageInfo) {
        boolean result = false;
        try {
            PackageManager mPm = getActivity().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setPackage(mPackageInfo.packageName);
            List<ResolveInfo> homes = mPm.queryIntentActivities(intent, 0);

            // Only apps with no HOME activity fall through to the signature check; any launcher
            // app is treated as system and kept off the list.
            if (homes == null || homes.size() <= 0) {
                PackageInfo sys = mPm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
                result = (mPackageInfo != null
                        && mPackageInfo.signatures != null
                        && sys.signatures[0]
                        .equals(mPackageInfo.signatures[0]));
            }
            else
                result = true;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Reloads both lists off the main thread. With showLoader true it first shows a blocking
     * "refreshing" dialog that the handler later dismisses.
     */
    public void refreshAppsList(boolean showLoader) {
        if (showLoader) {
            appNewInstance = true;
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.refreshing_alt));
            dialog.setCancelable(false);

            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.show();
            } catch (Exception e) {
            }
        }

        // Package and file scans can be slow, so they run on a plain thread, and only the handler
        // touches the views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    allApps = getInstalledApps();
                    backupApps = getAllApkInfo(getActivity());
                    // Message 3 is the only code the handler acts on. It is sent on success and on
                    // failure alike, so the dialog is always taken down.
                    messageHandler.sendEmptyMessage(3);
                } catch (Exception e) {
                    // The handler still takes down the loading dialog
                    messageHandler.sendEmptyMessage(3);
                }
            }
        }).start();
    }

    /**
     * Sorts both master lists in place and builds the visible lists: either full copies, or only
     * entries whose lowercased name contains searchText. It then pushes them to whichever tab
     * fragments and adapters exist and lets each show its empty state.
     */
    private void updateListViews(boolean isSearch) {
        Collections.sort(allApps, comparator);
        Collections.sort(backupApps, comparator);

        ArrayList<HPInfo> allPhoneApps = new ArrayList<HPInfo>(), allBackupApps = new ArrayList<HPInfo>();
        HPInfo temp_pi;

        Locale defaultLocale = Locale.getDefault();
        // An empty search text falls to the else branch and shows everything. For example,
        // clearing the query with setQuery("") shows the full lists.
        if (isSearch && searchText != null && searchText.compareTo("") != 0) {

            for (int i = 0; i < allApps.size(); i++) {
                temp_pi = allApps.get(i);
                if (temp_pi.appname.toLowerCase(defaultLocale).contains(searchText)) {
                    // oldID records the entry's index in the sorted master list, because the
                    // filtered list has different positions.
                    temp_pi.oldID = i;
                    allPhoneApps.add(temp_pi);
                }
            }

            for (int i = 0; i < backupApps.size(); i++) {
                temp_pi = backupApps.get(i);
                if (temp_pi.appname.toLowerCase(defaultLocale).contains(searchText)) {
                    temp_pi.oldID = i;
                    allBackupApps.add(temp_pi);
                }
            }
        } else {
            // Copies are handed out so that later in-place sorting of the master lists cannot
            // reorder what an adapter already holds.
            allPhoneApps = new ArrayList<HPInfo>(allApps);
            allBackupApps = new ArrayList<HPInfo>(backupApps);
        }

        // The tags follow FragmentPagerAdapter's "android:switcher:<pager id>:<position>" naming.
        // A tab that has not been created yet is simply skipped.
        AppsBackupFragment f1 = (AppsBackupFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0");
        AppsBackupFragment f2 = (AppsBackupFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1");

        if (f1 != null && f1.itemsAdapter != null) {
            f1.itemsAdapter.itemsChanged(allPhoneApps);
            f1.checkForEmpty();
        }

        if (f2 != null && f2.itemsAdapter != null) {
            f2.itemsAdapter.itemsChanged(allBackupApps);
            f2.checkForEmpty();
        }
    }

    /**
     * Collects apps that have a launch intent, are not system packages by isThisASystemPackage,
     * and whose APK file has a non-zero size. It reads name, version, icon, APK path, the file's
     * modified time as install date, and the external-storage flag.
     */
    private ArrayList<HPInfo> getInstalledApps() {
        ArrayList<HPInfo> res = new ArrayList<HPInfo>();
        List<PackageInfo> packs = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            ApplicationInfo appInfo = p.applicationInfo;
            // Packages with no launcher entry, such as services and libraries, are left out.
            if (getActivity().getPackageManager().getLaunchIntentForPackage(p.packageName) != null) {
                HPInfo newInfo = new HPInfo();
                newInfo.appname = appInfo.loadLabel(getActivity().getPackageManager()).toString();
                newInfo.pname = p.packageName;
                newInfo.versionName = p.versionName;
                newInfo.versionCode = p.versionCode;

                try {
                    newInfo.icon = appInfo.loadIcon(getActivity().getPackageManager());
                } catch (OutOfMemoryError e) {
                    newInfo.icon = getResources().getDrawable(R.drawable.app_default);
                }

                newInfo.apkFilePath = new File(appInfo.sourceDir).getAbsolutePath();
                String appFile = appInfo.sourceDir;
                File appDir = new File(appFile);

                // The install date is the APK file's last-modified time, which the date
                // comparators sort on.
                newInfo.installDate = appDir.lastModified();
                newInfo.enabled = appInfo.enabled;
                newInfo.onSD = false;

                if (!(isThisASystemPackage(p))) {
                    if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                        newInfo.onSD = true;
                    }

                    // The size comes from the APK file's channel. If the file cannot be opened,
                    // codeSize keeps whatever value the new HPInfo holds.
                    try (FileInputStream in = new FileInputStream(appDir)) {
                        newInfo.codeSize = in.getChannel().size();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                    }

                    // Apps whose size reads as 0 are dropped, so an unreadable APK does not appear
                    // in the list.
                    if (newInfo.codeSize != 0) {
                        res.add(newInfo);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Maps the stored sort index to a comparator: 0 and 1 sort by name ascending and descending, 2
     * and 3 by size, 4 and 5 by date. Any other value falls back to name ascending. It also stores
     * the result in the static comparator.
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The toolbar holds the search view and every action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.app_backup_toolbar, menu);

        MenuItem menuItemSearchView = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearchView);
        searchView.setQueryHint(Html.fromHtml("<font color = #bac6cb>" + getResources().getString(R.string.search_apps) + "</font>"));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only filters once the search icon has set searchActive. The text is
                // lowercased here so that it matches the lowercased names in updateListViews.
                if (searchActive) {
                    searchText = newText.toLowerCase(Locale.getDefault());
                    updateListViews(true);
                }
                return true;
            }
        });

        // Closing the search view drops the filter and shows the full lists again.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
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

    /**
     * Tab 0, installed apps, offers backup and uninstall. Tab 1, backup files, offers restore,
     * delete and share.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(currentTab == 0) {
            menu.findItem(R.id.action_appBackup).setVisible(true);
            menu.findItem(R.id.action_restore).setVisible(false);
            menu.findItem(R.id.action_uninstall).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
        }
        else {
            menu.findItem(R.id.action_appBackup).setVisible(false);
            menu.findItem(R.id.action_restore).setVisible(true);
            menu.findItem(R.id.action_uninstall).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(true);
            menu.findItem(R.id.action_share).setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ArrayList<HPInfo> temp_info = new ArrayList<HPInfo>();

        switch (item.getItemId())
        {
            case android.R.id.home:
                clearSearch();
                return true;

            case R.id.action_appBackup:
                // The backup queue is rebuilt first, so that a refused or empty request leaves no
                // stale entries behind.
                processQueueBackup = new ArrayList<BackupInfo>();
                if (!HomeActivity.isExternalStorageWritable()) {
                    Toast.makeText(getActivity(), R.string.backup_not_performed, Toast.LENGTH_LONG).show();
                    break;
                }

                // The selection is copied so that clearing it below does not empty the list being
                // queued.
                temp_info = new ArrayList<HPInfo>(getCurrentFragment().getSelectedItems());
                if(temp_info.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
                    break;
                }

                for(int i=0; i < temp_info.size(); i++) {
                    HPInfo temp_pi = temp_info.get(i);
                    BackupInfo temp = new BackupInfo();
                    temp.apkFilePath = temp_pi.apkFilePath;
                    temp.appname = temp_pi.appname;
                    temp.pname = temp_pi.pname;
                    temp.versionCode = temp_pi.versionCode;
                    processQueueBackup.add(temp);
                }

                // The child fragment runs the backup from processQueueBackup. Selections are
                // cleared right after the backup is started.
                getCurrentFragment().startCreateBackup();
                getCurrentFragment().itemsAdapter.clearSelections();
                break;

            case R.id.action_restore:
                // Restore queues the selected backup files, then launches the system installer for
                // each one.
                processQueueBackup = new ArrayList<BackupInfo>();
                temp_info = new ArrayList<HPInfo>(getCurrentFragment().getSelectedItems());

                if(temp_info.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
                    break;
                }

                for(int i=0; i < temp_info.size(); i++) {
                    HPInfo temp_pi = temp_info.get(i);
                    BackupInfo temp = new BackupInfo();
                    temp.apkFilePath = temp_pi.apkFilePath;
                    temp.appname = temp_pi.appname;
                    temp.pname = temp_pi.pname;
                    temp.versionCode = temp_pi.versionCode;
                    processQueueBackup.add(temp);
                }

                restoreSelectedApps(getActivity());
                break;

            case R.id.action_uninstall:
                // Starts a sequential uninstall. Only the first package is launched here;
                // onResumeMethods launches each next one as the user returns from the previous
                // prompt.
                processQueue = new ArrayList<String>();
                temp_info = new ArrayList<HPInfo>(getCurrentFragment().getSelectedItems());

                if(temp_info.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
                    break;
                }

                for(int i=0; i < temp_info.size(); i++) {
                    processQueue.add(temp_info.get(i).pname);
                }

                processName = "uninstall";
                processQueueCount = 1;
                HomeActivity.uninstallApp(processQueue.get(0), getActivity());
                break;

            case R.id.action_sortBy:
                // The current sort index preselects the dialog's choice. Picking a different one
                // stores it under "absorting", rebuilds the comparator and re-sorts both tabs
                // without a search filter.
                final int sortDefault = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("absorting", 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.sort_by));
                builder.setSingleChoiceItems(sortingOption, sortDefault, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int item) {
                        if(sortDefault != item) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("absorting", item);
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

            case R.id.action_share:
                // Shares the files at the selected items' apkFilePath values as file URIs, then
                // clears selections if multi-select is active.
                temp_info = new ArrayList<HPInfo>(getCurrentFragment().getSelectedItems());
                if(temp_info.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
                    break;
                }

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for(int i=0; i < temp_info.size(); i++) {
                    HPInfo temp_pi = temp_info.get(i);
                    uris.add(Uri.fromFile(new File(temp_pi.apkFilePath)));
                }
                HomeActivity.shareFile(uris, getActivity());
                clearSelections();
                break;

            case R.id.action_delete:
                // Deleting asks for confirmation first. The queue is filled only when the user
                // confirms, so answering no leaves it empty.
                processQueueBackup = new ArrayList<BackupInfo>();
                final ArrayList<HPInfo> temp_info1 = new ArrayList<HPInfo>(getCurrentFragment().getSelectedItems());
                if(temp_info1.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_app_selected, Toast.LENGTH_SHORT).show();
                    break;
                }

                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setMessage("Are you sure?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for(int i=0; i < temp_info1.size(); i++) {
                                    HPInfo temp_pi = temp_info1.get(i);
                                    BackupInfo temp = new BackupInfo();
                                    temp.apkFilePath = temp_pi.apkFilePath;
                                    temp.appname = temp_pi.appname;
                                    temp.pname = temp_pi.pname;
                                    temp.versionCode = temp_pi.versionCode;
                                    processQueueBackup.add(temp);
                                }

                                getCurrentFragment().startDeleteBackup();
                                getCurrentFragment().itemsAdapter.clearSelections();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder1.show();
                break;

            case R.id.action_openBkpFolder:
                openBackupFolder(getActivity());
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Collapses the search view and empties its query. Returns true only if a search was active,
     * so a caller can tell whether the back or home press was consumed.
     */
    public boolean clearSearch() {
        if(searchView != null && searchActive) {
            searchView.onActionViewCollapsed();
            // searchActive is still true at this point, so the empty query reaches
            // onQueryTextChange and restores the unfiltered lists.
            searchView.setQuery("", false);
            searchActive = false;
            return true;
        }
        return false;
    }

    /**
     * Asks any app that handles the "resource/folder" type to open the backup folder on external
     * storage.
     */
    public static void openBackupFolder(Context context) {
        try {
            Uri selectedUri = Uri.parse(Environment.getExternalStorageDirectory() + "/" + BACKUP_FOLDER + "/");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(selectedUri, "resource/folder");
            context.startActivity(intent);
        } catch( Exception e ) {
            Toast.makeText(context, "It seems there is no compatible File Manager installed, browse to " + Environment.getExternalStorageDirectory() + "/" + BACKUP_FOLDER + " folder from any file manager.", Toast.LENGTH_LONG).show();
        }
    }

    /** Copies the APK into the backup folder; a failed copy leaves no file there and is thrown to the caller. */
    public static void saveApkFile(String filePath, String appPackage) throws IOException {
        File file = new File(filePath);
        // Each backup is named after its package, for example "com.example.app.apk", so backing up
        // the same package again overwrites the earlier file.
        File appFile = new File(backupDirPath, appPackage + ".apk");

        try (FileOutputStream out = new FileOutputStream(appFile.getAbsolutePath());
             FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
            byte[] buf = new byte[8192];
            int len;

            // Copies in chunks of up to 8192 bytes until read returns -1 at end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            appFile.delete();
            throw e;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. List and
     * dialog work posted from the worker thread therefore runs there instead of on the worker.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    try {
                        // Reapplies the active search filter after a reload, so a refresh does not
                        // silently show the full lists while a query is still displayed.
                        if (searchActive && searchText.compareTo("") != 0 && searchView != null) {
                            updateListViews(true);
                        } else {
                            updateListViews(false);
                        }

                        // The dialog is dismissed only if this load showed one, and the flag is
                        // then cleared so a later refresh without a loader does not try again.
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

                        // The help dialog appears after the first load of a new app version and
                        // only once, because firstRun is cleared.
                        if(firstRun) {
                            HomeActivity.firstLaunchAbout(getActivity(), R.string.notf_backup_apps, R.string.backup_apps_help);
                            firstRun = false;
                        }

                    } catch (Exception e) {
                        // Lists that could not be updated still take down the loading dialog
                        if (appNewInstance) {
                            dialog.dismiss();
                            appNewInstance = false;
                        }
                    }
            }
        }
    };

    /**
     * Stores the current time in milliseconds under LAST_BACKUP using the default shared
     * preferences.
     */
    public static void updateLastBackupTimeStamp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_BACKUP, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Returns the absolute paths of the entries in a directory, sorted by file name. It returns
     * null if the listing fails, for example when the path is not a readable directory and
     * listFiles gives null.
     */
    public static String[] getAllFiles(File file, Context context) {
        String[] allFilesList;

        try{
            File[] files = file.listFiles();
            // Name order keeps the path array stable between calls; the displayed order is set
            // later by the comparator.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return f1.getName().compareTo(f2.getName());
                }
            });

            allFilesList = new String[files.length];
            // Filled from the end, but each index gets the path at the same index, so the sorted
            // order is kept.
            for(int i = files.length - 1; i >= 0; i--) {
                allFilesList[i] = files[i].getAbsolutePath();
            }
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return allFilesList;
    }

    /**
     * Opens the system package installer on the APK file. Each call starts its own install prompt.
     */
    public static void installLocalApk(String filePath, Context context) {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(filePath)),
                        "application/vnd.android.package-archive");
        context.startActivity(promptInstall);
    }

    /**
     * Launches one install prompt per queued entry, in queue order, then clears the current tab's
     * selection.
     */
    public void restoreSelectedApps(Context context) {
        for (int i = 0; i < processQueueBackup.size(); i++)
            installLocalApk(processQueueBackup.get(i).apkFilePath, context);

        getCurrentFragment().itemsAdapter.clearSelections();
    }

    /**
     * Reads name, package, icon, version name, size and modified time from an APK file without
     * installing it. If the file is missing or parsing fails, the returned item only has the
     * fields a new HPInfo starts with.
     */
    public static HPInfo packageInfoFromApk(File apkFile, Context context) {
        HPInfo appItem = new HPInfo();

        if (apkFile.exists()) {
            try {
                String apkFilePath = apkFile.getAbsolutePath();
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageArchiveInfo(apkFilePath, 0);

                // The archive's paths are pointed at the file itself so that loadIcon and
                // loadLabel can read the APK's resources.
                pi.applicationInfo.sourceDir = apkFilePath;
                pi.applicationInfo.publicSourceDir = apkFilePath;

                try {
                    appItem.icon = pi.applicationInfo.loadIcon(pm);
                } catch (OutOfMemoryError e) {
                    appItem.icon = context.getResources().getDrawable(R.drawable.app_default);
                }
                appItem.appname = pi.applicationInfo.loadLabel(pm).toString();
                appItem.pname = pi.packageName;
                appItem.codeSize = apkFile.length();
                appItem.versionName = pi.versionName;
                appItem.selected = false;
                appItem.apkFilePath = apkFile.getAbsolutePath();
                appItem.installDate = apkFile.lastModified();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appItem;
    }

    /**
     * Builds the backup tab's entries from every file in backupDirPath. The result is empty when
     * the folder cannot be listed.
     */
    public static ArrayList<HPInfo> getAllApkInfo(Context context) {
        ArrayList<HPInfo> allAppItems = new ArrayList<HPInfo>();
        String[] backupFiles = getAllFiles(new File(backupDirPath), context);

        if (backupFiles != null) {
            for (int i = 0; i < backupFiles.length; i++) {
                HPInfo appItem = packageInfoFromApk(new File(backupFiles[i]), context);
                // A file that is no readable APK gives no package name, and is not listed
                if (appItem.pname.length() != 0)
                    allAppItems.add(appItem);
            }
        }
        return allAppItems;
    }

    /**
     * Looks up the child fragment for the selected tab by its pager tag. It returns null if that
     * page has not been created.
     */
    public AppsBackupFragment getCurrentFragment() {
        return (AppsBackupFragment) getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + currentTab);
    }

    /**
     * Clears the selection on both tabs, whichever one is showing.
     */
    public void clearTabsSelection() {
        AppsBackupFragment f1 = (AppsBackupFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0");
        f1.itemsAdapter.clearSelections();

        AppsBackupFragment f2 = (AppsBackupFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1");
        f2.itemsAdapter.clearSelections();
    }

    /**
     * Clears selections only while multi-select is on. Returns whether it did, so that callers can
     * treat the press as handled.
     */
    public boolean clearSelections() {
        if(activatedMultiSelect) {
            clearTabsSelection();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        try {
            // Pairs with the registration in onResume. An exception, such as when the receiver was
            // never registered, is ignored.
            getActivity().unregisterReceiver(refreshListener);
        } catch (Exception ignored) {}
        super.onPause();
    }

    /**
     * Any component can call this to make a resumed instance rerun onResumeMethods and reload both
     * lists.
     */
    public static void CallRefreshBroadcast(Context context) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION);
        context.sendBroadcast(broadcast);
    }

    /**
     * Runs the resume path, so a pending uninstall batch also advances when the broadcast arrives.
     */
    private class RefreshListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onResumeMethods();
        }
    }

    /**
     * Newest first. Comparing two Dates gives the same order as comparing their millisecond
     * values.
     */
    class AppSortByDateDesc implements Comparator<HPInfo> {
        public int compare(HPInfo o1, HPInfo o2) {
            Date d1 = new Date(o1.installDate);
            Date d2 = new Date(o2.installDate);
            return d2.compareTo(d1);
        }
    }

    class AppSortByDateAsc implements Comparator<HPInfo> {
        public int compare(HPInfo o1, HPInfo o2) {
            Date d1 = new Date(o1.installDate);
            Date d2 = new Date(o2.installDate);
            return d1.compareTo(d2);
        }
    }

    class AppSortBySizeDesc implements Comparator<HPInfo> {
        public int compare(HPInfo o1, HPInfo o2) {
            // Long.compare avoids the overflow that subtracting two sizes could cause.
            return Long.compare(o2.codeSize, o1.codeSize);
        }
    }

    class AppSortBySizeAsc implements Comparator<HPInfo> {
        public int compare(HPInfo o1, HPInfo o2) {
            return Long.compare(o1.codeSize, o2.codeSize);
        }
    }

    class AppSortByNameDesc implements Comparator<HPInfo> {
        public int compare(HPInfo o1, HPInfo o2) {
            // compareToIgnoreCase makes "apple" and "Apple" compare equal, so case does not split
            // names apart.
            return (o2.appname.compareToIgnoreCase(o1.appname));
        }
    }

    class AppSortByNameAsc implements Comparator<HPInfo> {
        public int compare(HPInfo o1, HPInfo o2) {
            return (o1.appname.compareToIgnoreCase(o2.appname));
        }
    }

    public enum DialogType {
        BACKUP,
        RESTORE,
        DELETE
    }
}
