/*
 * Shows every app from MoveAppsFrag.apps_all in a list and offers two ways to act on it. A tap
 * opens a per-row context menu built by MoveAppsFrag. A long press starts a multi-select action
 * mode whose title tracks the selected count. Views are looked up through the activity, so setup
 * waits for onResume. The static mActionMode is shared state that tap handling, selection toggling
 * and the callback's teardown all read or clear, and batch actions copy the checked rows into
 * MoveAppsFrag.appsQueue before handing the first one to a MoveAppsFrag helper.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public final class MoveAppsAll extends Fragment
{
	ListView listview;
	/**
	 * Non-null only while the selection action mode is showing; being static, every instance sees
	 * the same value.
	 */
	public static ActionMode mActionMode;
	ItemsAdapter listviewAdapter;
	private View view = null;
	/**
	 * Set once initialize has run; being static it can already be true for a fresh instance whose
	 * list fields are still null, which is why onResume also checks those.
	 */
	public static boolean done = false;
	/**
	 * Raised by a plain tap just before it opens the context menu, so the long-click listener that
	 * runs on the way knows not to toggle a selection.
	 */
	public boolean fromSelectItem = false;

	public static MoveAppsAll newInstance(String content)
	{
		MoveAppsAll fragment = new MoveAppsAll();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// The inflated view is kept across calls and detached from any previous parent before
		// being returned, since a view cannot be attached to a second parent while it still has
		// one.
		if(view == null)
		{
			view = inflater.inflate(R.layout.listview_all, container, false);
		}
		else if(view.getParent() != null)
		{
			((ViewGroup)view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(!done || listview == null || listviewAdapter == null)
			initialize();
	}

	/**
	 * Finds the views through the activity rather than through the fragment's own view, so the
	 * layout must already be attached; the adapter wraps the shared all-apps list for the ALL tab.
	 */
	public void initialize()
	{
		listview = (ListView)getActivity().findViewById(R.id.listview_all);
		TextView emptyList = (TextView)getActivity().findViewById(R.id.empty_list_item_all);
		emptyList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
			}
		});
		listviewAdapter = new ItemsAdapter(getActivity(), R.layout.list_view, MoveAppsFrag.apps_all, MoveAppsFrag.TabType.ALL);
		listview.setAdapter(listviewAdapter);
		listview.setEmptyView(emptyList);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id)
			{
				// With no action mode a tap opens the row's context menu; once selection has
				// started, taps toggle rows instead.
				if(MoveAppsAll.mActionMode == null)
				{
					fromSelectItem = true;
					view.showContextMenu();
				}
				else
					onListItemSelect(position);
			}
		});

		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				boolean handled = false;
				// Showing a row's context menu passes through this listener: returning false when
				// the flag is set lets the menu be built, while a real long press returns true so
				// only the selection toggles.
				if(!fromSelectItem)
				{
					onListItemSelect(position);
					handled=true;
				}
				else
					fromSelectItem = false;
				return handled;
			}
		});

		registerForContextMenu(listview);
		done = true;
	}

	/**
	 * Starts the action mode over whatever the adapter already has selected and titles it with
	 * that count, setting the list up first if it was never initialized.
	 */
	public void onListItemSelect()
	{
		mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
		if(listviewAdapter == null || listview == null)
			initialize();
		mActionMode.setTitle(listviewAdapter.getSelectedCount() + " " + MoveAppsFrag.SELECTED);
	}

	/**
	 * Example: nothing selected, toggling row 4 gives a count of 1 and starts the mode titled "1 "
	 * plus SELECTED; toggling row 4 again gives 0 and finishes the mode.
	 */
	private void onListItemSelect(int position)
	{
		listviewAdapter.toggleSelection(position);
		boolean hasCheckedItems = listviewAdapter.getSelectedCount() > 0;
		if(hasCheckedItems && mActionMode == null)
		{
			// there are some selected items, start the actionMode
			mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
		}
		else if (!hasCheckedItems && mActionMode != null)
			// there no selected items, finish the actionMode
			mActionMode.finish();
		if(mActionMode != null)
			mActionMode.setTitle(listviewAdapter.getSelectedCount() + " " + MoveAppsFrag.SELECTED);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Recording the ALL tab lets the shared MoveAppsFrag handler know which list the chosen
		// context item applies to.
		if (v.getId()==R.id.listview_all)
		{
			MoveAppsFrag.getContextMenu(menu, menuInfo, getActivity(), MoveAppsFrag.TabType.ALL);
			MoveAppsFrag.currentSetTab=MoveAppsFrag.TabType.ALL;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item is handed to MoveAppsFrag's shared handler, and its result reports whether the
		// selection was consumed.
		return MoveAppsFrag.onItemSelected(item, getActivity());
	}

	private class ActionModeCallback implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, final Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
			// Hides the items at positions 0, 5 and 6 of the inflated menu, so these indexes must
			// match the item order in R.menu.context_menu.
			MenuItem removeFromList = menu.getItem(0);
			removeFromList.setVisible(false);
			MenuItem openContent = menu.getItem(5);
			openContent.setVisible(false);
			MenuItem setIcon = menu.getItem(6);
			setIcon.setVisible(false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false reports that the menu was not changed.
			return false;
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean handled = true;
			int selectedCount = 0;
			SparseBooleanArray selected;
			switch (item.getItemId())
			{
				case R.id.uninstall:
				{
					// Entries whose value is false are skipped and keys are adapter positions; for
					// {2:true, 5:false, 7:true} the queue becomes rows 2 and 7 and selectedCount
					// is 2.
					selected = listviewAdapter.getSelectedIds();
					MoveAppsFrag.appsQueue = new ArrayList<PInfo>();
					MoveAppsFrag.appsQueueCount = 0;
					for(int i=0;(i<selected.size());i++)
					{
						if(selected.valueAt(i))
						{
							MoveAppsFrag.appsQueue.add(listviewAdapter.getItem(selected.keyAt(i)));
							selectedCount++;
						}
					}
					if(selectedCount > 0)
					{
						// Only the first queued app is passed on here; appsQueueCount then points
						// at the next entry and the uninstall flag is left set on MoveAppsFrag.
						PInfo temp = MoveAppsFrag.appsQueue.get(MoveAppsFrag.appsQueueCount);
						MoveAppsFrag.uninstallApp(temp.pname, getActivity());
						MoveAppsFrag.appsQueueCount++;
						MoveAppsFrag.uninstallSelected = true;
						mode.finish();
					}
					else
						Toast.makeText(getActivity(), MoveAppsFrag.NO_APP_SELECTED, Toast.LENGTH_SHORT).show();
					break;
				}
				case R.id.appDetails:
				{
					selected = listviewAdapter.getSelectedIds();
					MoveAppsFrag.appsQueue = new ArrayList<PInfo>();
					MoveAppsFrag.appsQueueCount = 0;
					for(int i=0;(i<selected.size());i++)
					{
						if(selected.valueAt(i))
						{
							MoveAppsFrag.appsQueue.add(listviewAdapter.getItem(selected.keyAt(i)));
							selectedCount++;
						}
					}
					if(selectedCount > 0)
					{
						// Same queue handling as uninstall, passing the first app to openDetails
						// and setting appDetailsSelected.
						PInfo temp = MoveAppsFrag.appsQueue.get(MoveAppsFrag.appsQueueCount);
						MoveAppsFrag.openDetails(temp.pname, getActivity());
						MoveAppsFrag.appsQueueCount++;
						MoveAppsFrag.appDetailsSelected = true;
						mode.finish();
					}
					else
						Toast.makeText(getActivity(), MoveAppsFrag.NO_APP_SELECTED, Toast.LENGTH_SHORT).show();
					break;
				}
				case R.id.viewInMarket:
				{
					selected = listviewAdapter.getSelectedIds();
					MoveAppsFrag.appsQueue = new ArrayList<PInfo>();
					MoveAppsFrag.appsQueueCount = 0;
					for(int i=0;(i<selected.size());i++)
					{
						if(selected.valueAt(i))
						{
							MoveAppsFrag.appsQueue.add(listviewAdapter.getItem(selected.keyAt(i)));
							selectedCount++;
						}
					}
					if(selectedCount > 0)
					{
						// Same queue handling again, passing the first app to openMarket and
						// setting viewInMarketSelected.
						PInfo temp = MoveAppsFrag.appsQueue.get(MoveAppsFrag.appsQueueCount);
						MoveAppsFrag.openMarket(temp.pname, getActivity());
						MoveAppsFrag.appsQueueCount++;
						MoveAppsFrag.viewInMarketSelected = true;
						mode.finish();
					}
					else
						Toast.makeText(getActivity(), MoveAppsFrag.NO_APP_SELECTED, Toast.LENGTH_SHORT).show();
					break;
				}
				case R.id.shareApps:
				{
					String shareBody = "";
					selected = listviewAdapter.getSelectedIds();
					// Builds one numbered line per checked row, with the app name and a store link
					// made from its package name; numbering follows selectedCount, so skipped
					// false entries leave no gaps.
					for(int i=0;(i<selected.size());i++)
					{
						if(selected.valueAt(i))
						{
							selectedCount++;
							PInfo temp_pi = listviewAdapter.getItem(selected.keyAt(i));
							shareBody += selectedCount + ". " + temp_pi.appname + " (https://play.google.com/store/apps/details?id=" + temp_pi.pname + ")\n" ;
						}
					}
					if(selectedCount > 0)
					{
						// A footer naming this app, with a store link built from its own package
						// name, is appended only when something was selected.
						shareBody = shareBody + "\n\n-" + MoveAppsFrag.VIA_MANAGEAPPS + " (https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + ")";
						HomeActivity.shareApps(shareBody, getActivity());
						mode.finish();
					}
					else
						Toast.makeText(getActivity(), MoveAppsFrag.NO_APP_SELECTED, Toast.LENGTH_SHORT).show();
					break;
				}
				case R.id.selectAll:
				{
					// Selects every row by position, then retitles through the shared mActionMode.
					for(int i=0;i<listviewAdapter.getCount();i++)
						listviewAdapter.selectView(i, true);
					mActionMode.setTitle(listviewAdapter.getSelectedCount() + " " + MoveAppsFrag.SELECTED);
					break;
				}
				case R.id.deselectAll:
				{
					for(int i=0;i<listviewAdapter.getCount();i++)
						listviewAdapter.selectView(i, false);
					mActionMode.setTitle(listviewAdapter.getSelectedCount() + " " + MoveAppsFrag.SELECTED);
					break;
				}
				default:
					handled = false;
					break;
			}
			return handled;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Clearing the selection and the static reference means the next tap opens a context
			// menu again instead of toggling.
			listviewAdapter.removeSelection();
			mActionMode = null;
		}
	}
}
