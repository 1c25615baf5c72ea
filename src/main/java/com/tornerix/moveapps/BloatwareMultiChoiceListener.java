/*
 * Runs the contextual action bar for a DisableBloatware section's multi-select list. The counter
 * nr tracks checked rows to title the bar, while the section's adapter keeps the actual checked
 * set. The Play Store, uninstall and disable/enable actions copy the checked package names into
 * DisableBloatware's static processQueue, end the mode, and open only the first package.
 * processName and processQueueCount are left set in that shared static state. Share sends a
 * numbered text of store links instead, and ending the mode clears the selection and the section's
 * pubActionMode.
 */
package com.tornerix.moveapps;

import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Set;

class BloatwareMultiChoiceListener implements AbsListView.MultiChoiceModeListener {
	final DisableBloatware.FragmentSection section;
	private int nr;

	BloatwareMultiChoiceListener(DisableBloatware.FragmentSection section) {
		this.section = section;
		nr = 0;
	}

	// Called when the action mode is created; startActionMode() was called
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Inflate a menu resource providing context menu items
		MenuInflater inflater = section.getActivity().getMenuInflater();
		inflater.inflate(R.menu.multimode_options_hideapps, menu);

		// The third menu item shows only while DisableBloatware's first tab is current.
		if (DisableBloatware.currentTab == 0) {
			menu.getItem(2).setVisible(true);
		} else menu.getItem(2).setVisible(false);

		// The count restarts at zero for each new action mode.
		nr = 0;
		section.pubActionMode = mode;
		return true;
	}

	// Called each time the action mode is shown. Always called after
	// onCreateActionMode, but may be called multiple times if the mode is
	// invalidated.
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		MenuItem disableEnable = menu.findItem(R.id.disableEnable);
		// Section 1 shows the disable icon; every other section shows the enable icon.
		if (section.getArguments().getInt(DisableBloatware.FragmentSection.ARG_SECTION_NUMBER) == 1) {
			disableEnable.setIcon(R.drawable.disable);
		} else {
			disableEnable.setIcon(R.drawable.enable);
		}
		return false;
	}

	// Called when the user selects a contextual menu item
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		HPInfo temp_pi;
		// The checked positions are read before any mode.finish(), because finishing runs
		// onDestroyActionMode, which clears the adapter's selection.
		Set<Integer> positions = section.itemsAdapter.getCurrentCheckedPosition();
		switch (item.getItemId()) {
			case R.id.selectAll:
				// Select-all sets nr to the full row count, e.g. 12 rows gives the title "12
				// Apps".
				nr = section.itemsAdapter.getCount();
				for (int i = 0; i < nr; i++) {
					section.itemsAdapter.setNewSelection(i, true);
				}
				if (nr > 1)
					mode.setTitle(nr + " Apps");
				else
					mode.setTitle(nr + " App");
				break;
			case R.id.unselectAll:
				nr = 0;
				section.itemsAdapter.clearSelection();
				mode.finish();
				break;
			case R.id.playstore:
				DisableBloatware.processQueue = new ArrayList<String>();
				for (Integer pos : positions) {
					temp_pi = section.itemsAdapter.getItem(pos);
					DisableBloatware.processQueue.add(temp_pi.pname);
				}
				mode.finish();
				if (DisableBloatware.processQueue.size() != 0) {
					DisableBloatware.processName = "playstore";
					// Starts the count at 1 because the first queued package is opened just below.
					DisableBloatware.processQueueCount = 1;
					MoveAppsFrag.openMarket(DisableBloatware.processQueue.get(0), section
							.getActivity());
				}
				break;
			case R.id.uninstall:
				DisableBloatware.processQueue = new ArrayList<String>();
				for (Integer pos : positions) {
					temp_pi = section.itemsAdapter.getItem(pos);
					DisableBloatware.processQueue.add(temp_pi.pname);
				}
				mode.finish();
				if (DisableBloatware.processQueue.size() != 0) {
					DisableBloatware.processName = "uninstall";
					DisableBloatware.processQueueCount = 1;
					MoveAppsFrag.uninstallApp(DisableBloatware.processQueue.get(0), section.getActivity());
				}
				break;
			case R.id.disableEnable:
				DisableBloatware.processQueue = new ArrayList<String>();
				for (Integer pos : positions) {
					temp_pi = section.itemsAdapter.getItem(pos);
					DisableBloatware.processQueue.add(temp_pi.pname);
				}
				mode.finish();
				if (DisableBloatware.processQueue.size() != 0) {
					DisableBloatware.processName = "disable-enable";
					DisableBloatware.processQueueCount = 1;
					DisableBloatware.openDetails(DisableBloatware.processQueue.get(0), section.getActivity());
				}
				break;
			case R.id.share:
				int count = 0;
				String shareBody = "";
				for (Integer pos : positions) {
					count++;
					temp_pi = section.itemsAdapter.getItem(pos);
					// Each entry reads like "1. Name (store link)\n", numbered in the set's
					// iteration order.
					shareBody = shareBody + count + ". "
							+ temp_pi.appname + " (https://play.google.com/store/apps/details?id="
							+ temp_pi.pname + ")\n";
				}
				// Two blank lines and a dash separate the list from the line naming this app with
				// its own store link.
				shareBody = shareBody + "\n\n-"
						+ section.getString(R.string.via_manageapps)
						+ " (https://play.google.com/store/apps/details?id="
						+ section.getActivity().getPackageName() + ")";
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check these Apps out");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				section.startActivity(Intent.createChooser(sharingIntent, section.getResources().getString(
						R.string.share_apps)));
				mode.finish();
				break;
			default:
				break;
		}
		return false;
	}

	// Called when the user exits the action mode
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The selection is cleared on every exit, including finish() from the menu actions.
		section.itemsAdapter.clearSelection();
		section.pubActionMode = null;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// nr follows the check events one by one: checking two rows gives "2 Apps", and unchecking
		// one gives "1 App"; zero also uses "App".
		if (checked) {
			nr++;
			section.itemsAdapter.setNewSelection(position, checked);
		} else {
			nr--;
			section.itemsAdapter.removeSelection(position);
		}
		if (nr > 1)
			mode.setTitle(nr + " Apps");
		else
			mode.setTitle(nr + " App");
	}
}
