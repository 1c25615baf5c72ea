/*
 * Shows the apps in the shared apps_movable list as a tab. A tap runs checkWarnings on one app,
 * and a long press starts multi-select through a contextual action bar. The ItemsAdapter holds
 * which rows are selected. The static mActionMode is non-null only while the bar is open, and
 * every tap handler checks it. Batch actions put the selected apps into the shared appsQueue, act
 * on the first one at once and set a static flag, leaving the rest of the queue in shared
 * MoveAppsFrag state.
 */
package com.tornerix.moveapps;

import static com.tornerix.moveapps.MoveAppsFrag.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public final class MoveAppsMovable extends Fragment {

	/**
	 * Static, so every instance shares it. It is null whenever no contextual action bar is open,
	 * and that decides whether a tap opens an app or toggles its selection.
	 */
	public static ActionMode mActionMode;
	/**
	 * done is set once initialize has run. Because it is static it outlives a fragment instance,
	 * which is why onResume also checks the instance fields.
	 */
	public static boolean done=false,done2=false;
	/**
	 * The inflated view is cached so later onCreateView calls return the same view, which is
	 * already wired to the list and adapter.
	 */
	private View view = null;
	ListView listview;
	ItemsAdapter listviewAdapter;

	public static MoveAppsMovable newInstance(String content) {
		MoveAppsMovable fragment = new MoveAppsMovable();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The first call inflates the layout. Later calls detach the cached view from its old
		// parent first, because a view can have only one parent and adding it again would throw
		// IllegalStateException.
		if (view == null) {
			view = inflater.inflate(R.layout.listview_movable, container,
					false);
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new instance still has null fields even when the static done is true, so the null
		// checks force setup for it.
		if (!done || listview==null || listviewAdapter==null)
			initialize();
	}

	/**
	 * Finds the ListView through the activity, so it must run only after the fragment's view is
	 * attached, as it is in onResume. It binds an adapter over apps_movable and then adds the tap,
	 * long-press and context-menu handlers.
	 */
	public void initialize() {

		listview = (ListView) getActivity().findViewById(R.id.listview_movable);
		listviewAdapter = new ItemsAdapter(getActivity(), R.layout.list_view,
				apps_movable, TabType.MOVABLE);
		listview.setAdapter(listviewAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (mActionMode == null) {
					PInfo temp = listviewAdapter.getItem(position);
					checkWarnings(temp, false, getActivity(), true);
				} else {
					onListItemSelect(position);
				}
			}
		});

		listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so the context menu registered on this
				// list does not also open.
				onListItemSelect(position);
				return true;
			}
		});

		registerForContextMenu(listview);
		done=true;
	}

	/**
	 * Opens the bar without toggling any row and sets up the adapter first if it is missing. The
	 * title shows the current count, for example "3 " + SELECTED.
	 */
	public void onListItemSelect() {
		mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
		if(listviewAdapter==null||listview==null)
			initialize();
		mActionMode.setTitle(listviewAdapter.getSelectedCount() + " "
				+ SELECTED);
	}
	
	private void onListItemSelect(int position) {
		listviewAdapter.toggleSelection(position);
		// The count is taken after the toggle. Selecting the first row opens the bar, and
		// deselecting the last row finishes it, which then clears mActionMode through
		// onDestroyActionMode.
		boolean hasCheckedItems = listviewAdapter.getSelectedCount() > 0;

		if (hasCheckedItems && mActionMode == null)
			mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
		else if (!hasCheckedItems && mActionMode != null)
			mActionMode.finish();

		// The title is skipped once the bar has closed. Otherwise selecting a second row gives "2
		// " + SELECTED.
		if(mActionMode != null)
			mActionMode.setTitle(listviewAdapter.getSelectedCount() + " "
				+ SELECTED);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.listview_movable) {
			MoveAppsFrag.getContextMenu(menu, menuInfo, getActivity(), TabType.MOVABLE);
			// Records this tab in shared state for the later onContextItemSelected call.
			currentSetTab = TabType.MOVABLE;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return MoveAppsFrag.onItemSelected(item, this.getActivity());
	}
	
	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// inflate context menu
			mode.getMenuInflater().inflate(R.menu.context_menu, menu);
			// Hide the second menu entry on this tab
			MenuItem pullToInternal = menu.getItem(1);
			// This depends on the item order in R.menu.context_menu, where index 1 is the entry
			// hidden here.
			pullToInternal.setVisible(false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.moveTo:
				// get already selected items.
				SparseBooleanArray i = listviewAdapter.getSelectedIds();
				appsQueue = new ArrayList<PInfo>();
				appsQueueCount = 0;
				int len = 0;
				for (int j = 0; j < i.size(); j++) {
					if (i.valueAt(j)) {
						appsQueue.add(listviewAdapter.getItem(i.keyAt(j)));
						len++;
					}
				}
				if (len > 0) {
					// Only the first queued app is checked now and its dialog shown.
					// appsQueueCount then becomes 1 and moveSelectedApps is set, so the remaining
					// entries stay in appsQueue.
					PInfo temp = appsQueue.get(appsQueueCount);
					Dialog d = checkWarnings(temp, true, getActivity(), false);
					if (d != null) {
						d.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// no point doing anything here
							public void onCancel(DialogInterface dialog) {
							}
						});

						d.show();
					}
					appsQueueCount += 1;
					moveSelectedApps = true;
					mode.finish(); // Action picked, so close the CAB
				} else {
					Toast.makeText(getActivity(),
							NO_APP_SELECTED, Toast.LENGTH_SHORT)
							.show();
				}
				return true;
			case R.id.uninstall:
				i = listviewAdapter.getSelectedIds();
				appsQueue = new ArrayList<PInfo>();
				appsQueueCount = 0;
				len = 0;
				for (int j = 0; j < i.size(); j++) {
					if (i.valueAt(j)) {
						appsQueue.add(listviewAdapter.getItem(i.keyAt(j)));
						len++;
					}
				}
				if (len > 0) {
					PInfo temp = appsQueue.get(appsQueueCount);
					// Follows the same queue pattern: the first app is uninstalled now, the
					// counter moves to 1, and uninstallSelected marks a batch in progress.
					uninstallApp(temp.pname, getActivity());
					appsQueueCount += 1;
					uninstallSelected = true;
					mode.finish(); // Action picked, so close the CAB
				} else {
					Toast.makeText(getActivity(),
							NO_APP_SELECTED, Toast.LENGTH_SHORT)
							.show();
				}
				return true;
			case R.id.viewInMarket:
				i = listviewAdapter.getSelectedIds();
				appsQueue = new ArrayList<PInfo>();
				appsQueueCount = 0;
				len = 0;
				for (int j = 0; j < i.size(); j++) {
					if (i.valueAt(j)) {
						appsQueue.add(listviewAdapter.getItem(i.keyAt(j)));
						len++;
					}
				}
				if (len > 0) {
					PInfo temp = appsQueue.get(appsQueueCount);
					// The first queued app's store page opens now, and viewInMarketSelected marks
					// the batch.
					openMarket(temp.pname, getActivity());
					appsQueueCount += 1;
					viewInMarketSelected = true;
					mode.finish(); // Action picked, so close the CAB
				} else {
					Toast.makeText(getActivity(),
							NO_APP_SELECTED, Toast.LENGTH_SHORT)
							.show();
				}
				return true;
			case R.id.shareApps:
				String shareBody = "";
				int cnt = 0;
				i = listviewAdapter.getSelectedIds();
				for (int j = 0; j < i.size(); j++) {
					if (i.valueAt(j)) {
						cnt++;
						PInfo temp_pi = listviewAdapter.getItem(i.keyAt(j));
						// Builds numbered lines. For two selected apps the result is "1. name
						// (store link)\n2. name (store link)\n", followed by a footer linking this
						// app's own package.
						shareBody += cnt
								+ ". "
								+ temp_pi.appname
								+ " (https://play.google.com/store/apps/details?id="
								+ temp_pi.pname + ")\n";
					}
				}
				if (cnt > 0) {
					shareBody += "\n\n-" + VIA_MANAGEAPPS
							+ " (https://play.google.com/store/apps/details?id="
							+ getActivity().getPackageName() + ")";
					HomeActivity.shareApps(shareBody, getActivity());
					mode.finish();
				} else {
					Toast.makeText(getActivity(),
							NO_APP_SELECTED, Toast.LENGTH_SHORT)
							.show();
				}
				return true;
			case R.id.addToIgnoreList:
				i = listviewAdapter.getSelectedIds();
				len = 0;
				// Walk backwards so removals don't shift the remaining selected positions
				for (int j = i.size() - 1; j >= 0; j--) {
					if (i.valueAt(j)) {
						// Each selected app is added to the ignore list and flagged. When
						// hideIgnored is set, it is also removed from apps_movable by its
						// position.
						String pname = listviewAdapter.getItem(i.keyAt(j)).pname;
						addToIgnoreList(pname, getActivity());
						apps_movable.get(i.keyAt(j)).ignored = true;
						if(hideIgnored){
							apps_movable.remove(i.keyAt(j));
						}
						len++;
					}
				}
				// Any exception from refreshing the adapter is swallowed, so the bar still closes
				// below.
				try{
					listviewAdapter.itemsChanged(apps_movable);	
				}catch(Exception e){
				}
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.removeFromIgnoreList:
				i = listviewAdapter.getSelectedIds();
				len = 0;
				for (int j = 0; j < i.size(); j++) {
					if (i.valueAt(j)) {
						String pname = listviewAdapter.getItem(i.keyAt(j)).pname;
						removeFromIgnoreList(pname, getActivity());
						// Apps taken off the ignore list are only re-flagged and are never removed
						// from the list.
						apps_movable.get(i.keyAt(j)).ignored = false;
						len++;
					}
				}
				try{
					listviewAdapter.itemsChanged(apps_movable);	
				}catch(Exception e){
				}
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.selectAll:
				// Selects every row and leaves the bar open. With 12 rows the title becomes "12 "
				// + SELECTED.
				for (int k = 0; k < listviewAdapter.getCount(); k++)
					listviewAdapter.selectView(k, true);
				mActionMode.setTitle(listviewAdapter.getSelectedCount() + " "
						+ SELECTED);
				return true;
			case R.id.deselectAll:
				for (int k = 0; k < listviewAdapter.getCount(); k++)
					listviewAdapter.selectView(k, false);
				mActionMode.setTitle(listviewAdapter.getSelectedCount() + " "
						+ SELECTED);
				return true;

			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs whenever the bar closes, whether after an action's finish() or when the user
			// dismisses it. It clears every selection and resets mActionMode so taps open apps
			// again.
			listviewAdapter.removeSelection();
			mActionMode = null;
		}
	}

}
