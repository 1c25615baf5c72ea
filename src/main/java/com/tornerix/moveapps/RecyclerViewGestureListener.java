/*
 * Turns gestures on one DisableAppsAdapter row into selection or navigation. A long press turns
 * the shared multi-select flag on and selects the row. While it is on, each tap toggles the row,
 * and a confirmed tap that leaves nothing selected turns the mode off. With the mode off, a
 * confirmed tap opens the app's details screen with the help text for the current tab.
 */
package com.tornerix.moveapps;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

class RecyclerViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final DisableAppsFragment.DisableAppsAdapter.ListItemViewHolder viewHolder;
    final DisableAppsFragment.DisableAppsAdapter adapter;

    RecyclerViewGestureListener(DisableAppsFragment.DisableAppsAdapter adapter, DisableAppsFragment.DisableAppsAdapter.ListItemViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    /**
     * Example: a long press selects row 2; tapping row 2 again toggles it off in onSingleTapUp,
     * the count drops to 0, and this method clears the mode.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (DisableApps.activatedMultiSelect) {
            if (adapter.getSelectedItemCount() == 0)
                DisableApps.activatedMultiSelect = false;
        } else if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            adapter.getItem(viewHolder.getAdapterPosition());
            if (DisableApps.currentTab == 0) {
                HomeActivity.openDetails(adapter.getItem(viewHolder.getAdapterPosition()).pname, viewHolder.context);
                HomeActivity.showHelpMessage(adapter.fragment.getString(R.string.disable_msg));
            } else {
                HomeActivity.openDetails(adapter.getItem(viewHolder.getAdapterPosition()).pname, viewHolder.context);
                HomeActivity.showHelpMessage(adapter.fragment.getString(R.string.enable_msg));
            }
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (!DisableApps.activatedMultiSelect) {
            DisableApps.activatedMultiSelect = true;
            // Calls the tap handler directly so the pressed row is selected as the mode starts.
            onSingleTapUp(e);
        }

        super.onLongPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // NO_POSITION means the holder is not tied to a current row, so the tap is skipped.
        if (DisableApps.activatedMultiSelect && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            adapter.toggleSelection(viewHolder.getAdapterPosition());
        }
        return super.onSingleTapUp(e);
    }
}
