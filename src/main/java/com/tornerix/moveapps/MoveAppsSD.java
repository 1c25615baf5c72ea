/*
 * Shows the apps in MoveAppsFrag.apps_sd as a list fragment for the SD tab, where a tap checks
 * warnings for one app and a long press starts a multi-select contextual action mode. Views are
 * cached in onCreateView, but the list and its adapter are wired up in initialize, which onResume
 * calls because it looks views up through the activity. The action-mode callback turns the
 * selection into a queue in MoveAppsFrag's static state, handles the first queued app at once and
 * sets a flag there. The static mActionMode and done fields are shared by every instance of this
 * fragment.
 */
package com.tornerix.moveapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public final class MoveAppsSD extends Fragment {
    
    /**
     * Stays null until initialize runs; onResume and onListItemSelect() check it to decide whether
     * to initialize.
     */
    ListView listview;
    ItemsAdapter listviewAdapter;
    /**
     * Cached so later onCreateView calls return the same inflated layout instead of inflating a
     * new one.
     */
    private View view = null; 

    public static MoveAppsSD newInstance(String content) {
        MoveAppsSD fragment = new MoveAppsSD();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // First time: inflate the layout.
        if (view == null) {
            // attachToRoot is false because the fragment machinery attaches the returned view to
            // the container itself.
            view = inflater.inflate(R.layout.listview_sd, container, false);
        }
        // Otherwise, reuse the existing view.
        else if (view.getParent() != null) {
            // Detach it from its previous parent before returning it again.
            ViewGroup parent = (ViewGroup) view.getParent();
            // A view can have only one parent, and adding one that already has a parent throws
            // IllegalStateException, so the cached view is detached first.
            parent.removeView(view);
        }
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The fields are checked as well as the static flag, so a new instance still initializes
        // after another instance has set done to true.
        if( !done || listview == null || listviewAdapter == null){
            initialize();
        }
    }
    
    /**
     * Static, so it is shared by all instances; null means no action mode is active, which click
     * handling and onDestroyActionMode rely on.
     */
    public static ActionMode mActionMode;
    public static boolean done=false;
    
    public void initialize(){

        // These lookups go through the activity, so they only succeed once this fragment's view is
        // in the activity's hierarchy.
        listview = (ListView) getActivity().findViewById(R.id.listview_sd);
        TextView emptyList = (TextView) getActivity().findViewById(R.id.empty_list_item_sd);
        emptyList.setOnClickListener  (new View.OnClickListener()
        {
            public void onClick(View v)
            {
            }
        });
        // The adapter is built over the shared MoveAppsFrag.apps_sd list and tagged with the SD
        // tab type.
        listviewAdapter = new ItemsAdapter(getActivity(), R.layout.list_view, MoveAppsFrag.apps_sd, MoveAppsFrag.TabType.SD);
        listview.setAdapter(listviewAdapter);
        // The empty view is shown in place of the list while the adapter holds zero items.
        listview.setEmptyView(emptyList);
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                    long id) {
                // Outside action mode a tap checks warnings for that one app; inside action mode
                // it toggles the app's selection.
                if(mActionMode==null)
                {
                    PInfo temp = listviewAdapter.getItem(position);
                    MoveAppsFrag.checkWarnings(temp, false, getActivity(), true);
                }
                else
                    onListItemSelect(position);
            }
            
        });

        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, 
                    int position, long id) {
                onListItemSelect(position);
                // Returning true marks the long press as handled, so it starts selection rather
                // than falling through to the context menu registered below.
                return true;
            }
        });
        
        registerForContextMenu(listview);
        done=true;
    }
    /**
     * Starts a new action mode whatever the current selection is, initializes the list if needed,
     * then titles the mode with the current selected count.
     */
    public void onListItemSelect() {
            mActionMode = ((ActionBarActivity)getActivity())
            .startSupportActionMode(new ActionModeCallback());

        if(listviewAdapter==null || listview==null)
            initialize();
        
        mActionMode.setTitle(String.valueOf(listviewAdapter.getSelectedCount()) 
                + " " + MoveAppsFrag.SELECTED);
    }
    
    /**
     * Toggles one position and keeps the action mode in step: the first selection starts it, and
     * clearing the last one finishes it. For example, with nothing selected, tapping position 3
     * gives a count of 1, starts the mode and sets the title to "1" followed by
     * MoveAppsFrag.SELECTED.
     */
    private void onListItemSelect(int position) {
        listviewAdapter.toggleSelection(position);
        boolean hasCheckedItems = listviewAdapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = ((ActionBarActivity)getActivity())
            .startSupportActionMode(new ActionModeCallback());
        else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(listviewAdapter.getSelectedCount()) 
                    + " " + MoveAppsFrag.SELECTED);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Reacts only to menus for this list, and records SD in shared static state as the tab the
        // menu was built for.
        if (v.getId() == R.id.listview_sd) {
            MoveAppsFrag.getContextMenu(menu, menuInfo, getActivity(), MoveAppsFrag.TabType.SD);
            MoveAppsFrag.currentSetTab = MoveAppsFrag.TabType.SD;
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item handling is delegated to MoveAppsFrag.
        return MoveAppsFrag.onItemSelected(item, getActivity());
    }
    
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate contextual menu
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            
            // Items are picked by position, so this depends on the item order in
            // R.menu.context_menu: item 0 is retitled for moving to the phone, and items 1, 5 and
            // 6 are hidden.
            MenuItem moveTo = menu.getItem(0);
            moveTo.setTitle(R.string.move_to_phone);
            moveTo.setIcon(R.drawable.move_to_phone);
            
            MenuItem delete = menu.getItem(1);
            delete.setVisible(false);
            
            MenuItem launch = menu.getItem(5);
            launch.setVisible(false);
            
            MenuItem market = menu.getItem(6);
            market.setVisible(false);
            
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int id = item.getItemId();
            boolean click = true;
            switch (id) {
            case R.id.moveTo:
                // queue the selected apps and open details for the first one
                final SparseBooleanArray selectedMove = listviewAdapter.getSelectedIds();
                MoveAppsFrag.appsQueue = new ArrayList<PInfo>();
                MoveAppsFrag.appsQueueCount = 0;
                int successCountMove = 0;
                for (int i = 0; i < selectedMove.size(); i++) {
                    if (selectedMove.valueAt(i)) {
                        MoveAppsFrag.appsQueue.add(listviewAdapter.getItem(selectedMove.keyAt(i)));
                        successCountMove++;
                    }
                }
                if(successCountMove>0)
                {
                    PInfo temp = MoveAppsFrag.appsQueue.get(MoveAppsFrag.appsQueueCount);
                    MoveAppsFrag.openDetails(temp.pname, getActivity());
                    MoveAppsFrag.appsQueueCount++;
                    MoveAppsFrag.moveSelectedApps=true;
                    // Finishing the mode runs onDestroyActionMode, which clears the selection.
                    mode.finish();
                }
                else
                    Toast.makeText(getActivity(), MoveAppsFrag.NO_APP_SELECTED, Toast.LENGTH_SHORT).show();
                break;
            // Same queue-building pattern as the move case, but the first queued app is passed to
            // uninstallApp and a different flag is set.
            case R.id.uninstall:
                final SparseBooleanArray selectedUninstall = listviewAdapter.getSelectedIds();
                MoveAppsFrag.appsQueue = new ArrayList<PInfo>();
                MoveAppsFrag.appsQueueCount = 0;
                int successCountUninstall = 0;
                for (int i = 0; i < selectedUninstall.size(); i++) {
                    if (selectedUninstall.valueAt(i)) {
                        MoveAppsFrag.appsQueue.add(listviewAdapter.getItem(selectedUninstall.keyAt(i)));
                        successCountUninstall++;
                    }
                }
                if(successCountUninstall>0)
                {
                    PInfo temp = MoveAppsFrag.appsQueue.get(MoveAppsFrag.appsQueueCount);
                    MoveAppsFrag.uninstallApp(temp.pname, getActivity());
                    MoveAppsFrag.appsQueueCount++;
                    MoveAppsFrag.uninstallSelected=true;
                    mode.finish();
                }
                else
                    Toast.makeText(getActivity(), MoveAppsFrag.NO_APP_SELECTED, Toast.LENGTH_SHORT).show();
                break;
            // Same pattern again, opening the market page of the first queued app.
            case R.id.viewInMarket:
                final SparseBooleanArray selectedMarket = listviewAdapter.getSelectedIds();
                MoveAppsFrag.appsQueue = new ArrayList<PInfo>();
                MoveAppsFrag.appsQueueCount = 0;
                int successCountMarket = 0;
                for (int i = 0; i < selectedMarket.size(); i++) {
                    if (selectedMarket.valueAt(i)) {
                        MoveAppsFrag.appsQueue.add(listviewAdapter.getItem(selectedMarket.keyAt(i)));
                        successCountMarket++;
                    }
                }
                if(successCountMarket>0)
                {
                    PInfo temp = MoveAppsFrag.appsQueue.get(MoveAppsFrag.appsQueueCount);
                    MoveAppsFrag.openMarket(temp.pname, getActivity());
                    MoveAppsFrag.appsQueueCount++;
                    MoveAppsFrag.viewInMarketSelected=true;
                    mode.finish();
                }
                else
                    Toast.makeText(getActivity(), MoveAppsFrag.NO_APP_SELECTED, Toast.LENGTH_SHORT).show();
                break;
            case R.id.shareApps:
                // Builds numbered lines, one per selected app, each holding the app name and a
                // store link built from its package name. Two selections give lines starting "1. "
                // and "2. ".
                String shareBody = "";
                int successCountShare = 0;
                SparseBooleanArray selectedApps = listviewAdapter.getSelectedIds();
                for (int i = 0; i < selectedApps.size(); i++) {
                    if (selectedApps.valueAt(i)) {
                        successCountShare++;
                        PInfo temp_pi = listviewAdapter.getItem(selectedApps.keyAt(i));
                        shareBody += successCountShare + ". " + temp_pi.appname 
                                + " (https://play.google.com/store/apps/details?id=" + temp_pi.pname + ")\n";
                    }
                }
                if(successCountShare>0)
                {
                    // The footer is only added when at least one app was listed, and it links to
                    // this app's own package.
                    shareBody += "\n\n-" + MoveAppsFrag.VIA_MANAGEAPPS 
                            + " (https://play.google.com/store/apps/details?id=" 
                            + getActivity().getPackageName() + ")";
                    HomeActivity.shareApps(shareBody, getActivity());
                    mode.finish();
                }
                else
                    Toast.makeText(getActivity(), MoveAppsFrag.NO_APP_SELECTED, Toast.LENGTH_SHORT).show();
                break;
            case R.id.selectAll:
                // Every adapter position is selected, and the title is refreshed while the mode
                // stays open.
                for (int i = 0; i < listviewAdapter.getCount(); i++)
                    listviewAdapter.selectView(i, true);
                mActionMode.setTitle(String.valueOf(listviewAdapter.getSelectedCount()) 
                        + " " + MoveAppsFrag.SELECTED);
                break;
            case R.id.deselectAll:
                // Clears every position but leaves the mode open, showing a count of 0.
                for (int i = 0; i < listviewAdapter.getCount(); i++)
                    listviewAdapter.selectView(i, false);
                mActionMode.setTitle(String.valueOf(listviewAdapter.getSelectedCount()) 
                        + " " + MoveAppsFrag.SELECTED);
                break;
            default:
                // Ids not handled here return false so the click is treated as unhandled.
                click = false;
                break;
            }
            return click;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and nulling the static field means the next tap opens
            // warnings instead of toggling selection.
            listviewAdapter.removeSelection();
            mActionMode = null;
        }
        
    }
}
