/*
 * Shows the user's installed apps in a searchable, sortable list and uninstalls the selected ones
 * one at a time. Each load runs on a background thread. getInstalledApps builds the entries and
 * keeps any earlier selections. The thread sorts the entries into allApps and apps. If actual
 * sizes are wanted, it asks the package manager for per-app stats and re-sorts once the last
 * callback arrives. Every change reaches the UI through messageHandler's message 3. That message
 * pushes apps into the adapter and switches between the list and the empty view. A loading run
 * starts on each resume and on each refresh broadcast.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Most state is static, so it outlives this fragment instance. A new instance resets the lists in
 * onCreateView, but the uninstall queue and its counter carry over.
 */
public class Uninstaller extends Fragment {
	
	/**
	 * Created and shown only on a fresh creation, and dismissed by the first message 3.
	 */
	public static ProgressDialog dialog;
	UninstallerAdapter adapter;
	RecyclerView listView;
	TextView emptyView;
	int itemCount;
	
	/**
	 * Holds the previous load while getInstalledApps runs, so that each app's selected flag can be
	 * carried into the new entries.
	 */
	public static ArrayList<PInfo> tempApps;
	/**
	 * The list the adapter shows: either a filtered copy of allApps or, after the last size
	 * callback, the very same list object.
	 */
	public static ArrayList<PInfo> apps;
	/**
	 * Every listed app, sorted with the current comparator; filterApps always searches this list.
	 */
	public static ArrayList<PInfo> allApps;
	public static ArrayList<PInfo> appsQueue;
	
	public static Comparator<PInfo> comparator;
	
	/**
	 * Index of the next entry in appsQueue to uninstall; it is advanced after each uninstall
	 * request.
	 */
	public static int appsQueueCount=0;
	
	/**
	 * While true, each resume uninstalls the next queued app instead of reloading the list.
	 */
	public static boolean uninstallSelected=false;
	public static boolean showActualSize=false;
	
	public long totalCache = 0;
	public static boolean firstRun=false;
	
	public static Boolean sizeOnSD;
	/**
	 * Sizes measured through getPackageSizeInfo, keyed by package name; later loads reuse them
	 * instead of reading the APK file size.
	 */
	public Map<String, Long> actualSizeMap = new HashMap<String, Long>();
	
	public static boolean appNewInstance=false;
	public static boolean activatedMultiSelect=false;
	public static boolean searchActive=false;

    public static String BROADCAST_ACTION = "com.tornerix.moveapps.refreshUninstaller";

    /**
     * Registered in onResume and unregistered in onPause, so refresh broadcasts reach this
     * fragment only while it is resumed.
     */
    private RefreshListener refreshListener = new RefreshListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		View view= inflater.inflate(R.layout.uninstaller, null);
        emptyView=(TextView) view.findViewById(R.id.empty_view);
		listView=(RecyclerView) view.findViewById(R.id.listView);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManager.scrollToPosition(0);
        listView.setLayoutManager(mLayoutManager);
        listView.setHasFixedSize(true);
		
		//checks whether its a fresh install or update
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		//setup comparator for sorting
		int savedsortid=prefs.getInt("unisorting", 0);
		// The sort choice is stored as an index under "unisorting"; 0 is used when nothing has
		// been saved.
		comparator = AppManager.getComparator(savedsortid);
		
		apps=new ArrayList<PInfo>();
		tempApps=new ArrayList<PInfo>();
		allApps=new ArrayList<PInfo>();
		appsQueue=new ArrayList<PInfo>();
		// The adapter starts with the empty list; the loader's message 3 later fills it through
		// itemsChanged.
		adapter=new UninstallerAdapter(apps);
        listView.setAdapter(adapter);
		appNewInstance=true;

		//loads the dialog
		if(savedInstanceState==null){
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);
			try {
				dialog.dismiss();
				dialog.show();
			} catch (Exception e) {}
		}
		
		// A stored "versionAU" that differs from the current version code marks a first run. The
		// help dialog is then shown once, when the first message 3 is handled.
		if(prefs.getInt("versionAU", 0) != HomeActivity.CURRENT_VERSION_CODE){
			firstRun=true;
			//app is being installed or updated
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("versionAU", HomeActivity.CURRENT_VERSION_CODE);
			editor.commit();
		}
		
		// Without this call onCreateOptionsMenu is never invoked, and searchView would stay null.
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BROADCAST_ACTION);

            // A failed registration is swallowed, so the list then simply misses broadcast
            // refreshes.
            getActivity().registerReceiver(refreshListener, filter);

        } catch (Exception e) {
        }

		onResumeMethods();
	}

    /**
     * Runs on every resume and on every refresh broadcast. It either advances the uninstall queue
     * or starts a full reload of the list.
     */
    public void onResumeMethods(){

        //code to uninstall apps one by one in accordance of Android API
        if(uninstallSelected){
            // The system's uninstall screen pauses this fragment, and coming back resumes it. Each
            // return therefore starts the next queued app and returns without reloading. For
            // example, with three queued apps the first starts from the menu and the second and
            // third start on the next two resumes.
            if(appsQueueCount<appsQueue.size()){
                PInfo temp=appsQueue.get(appsQueueCount);
                HomeActivity.uninstallApp(temp.pname,getActivity());
                appsQueueCount++;
                return;
            }else{
                uninstallSelected=false;
                appsQueueCount=0;
                appsQueue=new ArrayList<PInfo>();
                adapter.clearSelections();
            }
        }

        //code to load apps to refresh the list
        new Thread(){
            @SuppressLint("NewApi")
            public void run(){

                try {
                    //gets the size settings
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    showActualSize = prefs.getBoolean("showActualSize", true);
                    // tempApps still holds the previous list during this call, which is how
                    // selections survive; only afterwards is it replaced.
                    tempApps = getInstalledApps(false);
                    ArrayList<PInfo> tempTempApps = new ArrayList<PInfo>(tempApps);
                    Collections.sort(tempTempApps, comparator);
                    // apps and allApps get separate copies, so a later filter can replace apps
                    // without touching allApps.
                    apps = new ArrayList<PInfo>(tempTempApps);
                    allApps = new ArrayList<PInfo>(tempTempApps);
                    sizeOnSD = prefs.getBoolean("sizeOnSD", false);

                    //gets the sizes of all the apps and updates the app set
                    totalCache = 0;

                    // Reapplies an open search so the refreshed list keeps the user's filter.
                    if(searchActive){
                        filterApps(searchView.getQuery().toString());
                    }

                    // Shows the list at once with the sizes found so far, before any asynchronous
                    // size stats arrive.
                    messageHandler.sendEmptyMessage(3);

                    if (showActualSize) {

                        int apiLevel = Build.VERSION.SDK_INT;
                        // The callbacks arrive in any order and on binder threads: each writes to
                        // the app it was requested for, and the last one to arrive publishes.
                        final int[] sizesLeft = { allApps.size() };
                        for (int i = 0; i < allApps.size(); i++) {
                            final PInfo app = allApps.get(i);
                            PackageManager pm = getActivity().getPackageManager();
                            IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {

                                @Override
                                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                                    synchronized (sizesLeft) {
                                        // No stats: the request failed, and the app keeps its size.
                                        if (pStats != null) {
                                            // The size is the sum of code, data and cache; for
                                            // example 10 MB + 2 MB + 1 MB gives 13 MB.
                                            long appSize = pStats.codeSize + pStats.dataSize + pStats.cacheSize;
                                            // With the "sizeOnSD" preference on and API level 14
                                            // or higher, the external storage sizes are added to
                                            // that sum.
                                            if (sizeOnSD && apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                                appSize = appSize + pStats.externalCacheSize + pStats.externalCodeSize + pStats.externalDataSize + pStats.externalMediaSize + pStats.externalObbSize;
                                            }
                                            app.codeSize = appSize;
                                            totalCache = pStats.cacheSize + totalCache;
                                            actualSizeMap.put(pStats.packageName, appSize);
                                        }

                                        // The last callback to arrive publishes the results: it
                                        // re-sorts, reapplies the search and refreshes the UI.
                                        if (--sizesLeft[0] == 0) {
                                            // From here apps and allApps are the same list
                                            // object, so sorting either one reorders both.
                                            apps = allApps;
                                            Collections.sort(apps, comparator);
                                            Collections.sort(allApps, comparator);

                                            if(searchActive){
                                                filterApps(searchView.getQuery().toString());
                                            }

                                            messageHandler.sendEmptyMessage(3);
                                        }
                                    }
                                }
                            };
                            try {
                                // getPackageSizeInfo is looked up by reflection and returns its
                                // results asynchronously through the observer. A failure for one
                                // app only leaves that app's size unchanged.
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
                        // When no actual sizes are wanted, the sizes read from the APK files are
                        // final, so the list is published just once.
                        if(searchActive){
                            filterApps(searchView.getQuery().toString());
                        }

                        messageHandler.sendEmptyMessage(3);
                    }
                }catch(Exception e){
                    //prevent crashes
                }
            }
        }.start();
    }
	
	@SuppressLint("NewApi")
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();        
		List<PackageInfo> packs = getActivity().getPackageManager().getInstalledPackages(0);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		for(int i=0;i<packs.size();i++) {
			PackageInfo p = packs.get(i);
			ApplicationInfo appInfo = p.applicationInfo;
			// Unless getSysPackages is set, system apps are skipped, except those that have
			// received an update.
			if ((!getSysPackages) && (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM)==ApplicationInfo.FLAG_SYSTEM) && ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))) {
				continue ;
			}
			PInfo newInfo = new PInfo();
			newInfo.appname = appInfo.loadLabel(getActivity().getPackageManager()).toString();
			newInfo.pname = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			try {
				newInfo.icon= getActivity().getPackageManager().getApplicationIcon(appInfo);
			} catch (OutOfMemoryError e) {
				newInfo.icon = getResources().getDrawable(R.drawable.app_default);
			}

			String appFile = appInfo.sourceDir;
			File appDir=new File(appFile);
			// The APK file's last-modified time serves as the install date.
			newInfo.installDate = appDir.lastModified();
			newInfo.apkFilePath=appDir.getAbsolutePath();
			newInfo.movable = false;
			newInfo.onSD = false;

			// A measured size is used only when "showActualSize" is on and this package has
			// already been measured. In every other case the APK file's length is read
			// instead.
			if (prefs.getBoolean("showActualSize", true) && actualSizeMap.containsKey(newInfo.pname)) {
				newInfo.codeSize = actualSizeMap.get(newInfo.pname);
			} else {
				try (FileInputStream in = new FileInputStream(appDir)) {
					// If the file can't be opened, codeSize keeps whatever default PInfo gives
					// it.
					newInfo.codeSize = in.getChannel().size();
				} catch (FileNotFoundException e) {

				} catch (Exception e) {

				}
			}

			//to maintain the selection on update
			if(tempApps!=null){
				for (int j = 0; j < tempApps.size(); j++) {
					if (tempApps.get(j).pname.compareToIgnoreCase(newInfo.pname)==0) {
						newInfo.selected = tempApps.get(j).selected;
						// Removing the matched entry means each old entry is matched at most once
						// and later searches have less to scan.
						tempApps.remove(j);	
						break;
					}
				}
			}

			res.add(newInfo);
		}
		return res; 
	}
	
	/**
	 * Carries list updates from the loader thread and the size callbacks to the thread that
	 * created this fragment, where views may be changed.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) 
			{
			// Message 3 is the single refresh path: it dismisses the loading dialog, hands apps to
			// the adapter and updates the empty view.
			case 3:
				if(appNewInstance){
					appNewInstance=false;
				}
				try {
					if(dialog.isShowing())
						dialog.dismiss();
				} catch (Exception e) {
				}
				adapter.itemsChanged(apps);
				checkForEmpty();
				// The help screen is shown once per first run and is then cleared, so later
				// refreshes don't show it again.
				if(firstRun){
					HomeActivity.firstLaunchAbout(getActivity(),R.string.uninstaller,R.string.uninstaller_help);
					firstRun=false;
				}
				break;
			}
		}

	};
	
	//Checks and shows emptyView if no item is present
	public void checkForEmpty(){
		// The empty view and the list are never shown together.
		if (adapter.getItemCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.unintaller_toolbar, menu);

		MenuItem searchMenuItem = menu.findItem(R.id.action_search);

		// This reference is also read by the loader thread to reapply the query while searchActive
		// is true.
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setQueryHint(Html.fromHtml("<font color = #bac6cb>"
				+ getResources().getString(R.string.search_apps) + "</font>"));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity()
						.getCurrentFocus().getWindowToken(), 0);
				return true;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				// Every keystroke refilters, so the list follows the query as it is typed.
				filterApps(newText);
				return true;
			}
		});

		// Closing the search restores the full list and stops the loader from reapplying an old
		// query.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				filterApps("");
				searchActive=false;
				return false;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchActive=true;
			}
		});
	}
	
	public SearchView searchView;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.uninstall:
			// With nothing selected, only a toast is shown and the queue is left untouched.
			if(adapter.getSelectedItemCount()==0){
				Toast.makeText(getActivity(), R.string.no_app_selected,Toast.LENGTH_SHORT).show();
				break;
			}
		
			//queues the selected apps to uninstall them one by one
			appsQueue=new ArrayList<PInfo>((adapter.getSelectedItems()));
			appsQueueCount=0;
			PInfo temp=appsQueue.get(appsQueueCount);
			HomeActivity.uninstallApp(temp.pname,this.getActivity());
			appsQueueCount++;
			
			uninstallSelected=true;
			break;
			
		case R.id.action_sortBy:

			//setup pop menu with options
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			final int sortDefault=prefs.getInt("unisorting", 0);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.sort_apps_by);
			
			// Choosing the option that is already saved changes nothing and only closes the
			// dialog.
			builder.setSingleChoiceItems(HomeActivity.sortingOption, sortDefault, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int item) {
					if(sortDefault!=item){
						
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("unisorting", item);
						editor.commit();
						
						comparator = AppManager.getComparator(item);
						// Both lists are re-sorted, so the filtered view and the full set stay in
						// the same order.
						Collections.sort(apps, comparator);
						Collections.sort(allApps, comparator);
						
						messageHandler.sendEmptyMessage(3);
					}
					dialogInterface.dismiss();
				}
			});
			
			AlertDialog alert=builder.create();
			alert.show();
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//Searches the app name
	public void filterApps(String text) {
		
		final Locale defaultLocale = Locale.getDefault();
		
		// An empty query restores a copy of the full list. A null query matches nothing and leaves
		// the list empty.
		if(text !=null && text.compareTo("") == 0){
			apps = new ArrayList<PInfo>(allApps);
		}else{
			apps = new ArrayList<PInfo>();
			for (int i = 0; i < allApps.size(); i++) {
				PInfo app=allApps.get(i);
				// Matching is a case-insensitive substring search in the default locale; for
				// example, "cam" matches "Camera".
				if (text !=null && app.appname.toLowerCase(defaultLocale).contains(text.toLowerCase(defaultLocale))) {
					// oldID records each match's index in allApps.
					app.oldID = i;
					apps.add(app);
				}
			}
		}
		messageHandler.sendEmptyMessage(3);
	}
	
	public boolean clearSelections() {
		// Returns true only when it cleared an active multi-selection; otherwise it does nothing
		// and returns false.
		if (activatedMultiSelect) {
			adapter.clearSelections();
			return true;
		}
		return false;
	}


    @Override
    public void onPause() {
        try {
            // Throws if the receiver wasn't registered, which is why the exception is swallowed.
            getActivity().unregisterReceiver(refreshListener);
        } catch (Exception e) {
        }
        super.onPause();
    }


    /**
     * Any component can call this to make a resumed Uninstaller reload its list.
     */
    public static void CallRefreshBroadcast(Context context){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION);
        context.sendBroadcast(broadcast);
    }

    //Refreshes the list when the refresh broadcast is received
    private class RefreshListener extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast goes through the same path as a resume, so it can also start the next
            // queued uninstall.
            onResumeMethods();
        }
    }
	
}
