package com.tornerix.moveapps;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.tornerix.moveapps.MoveAppsFragment.MoveAppsAdapter;
import com.tornerix.moveapps.MoveAppsFragment.MoveAppsAdapter.ListItemViewHolder;

/**
 * Manage clicks on the RecylerView item. Used as GestureDetector 
 */
class RecyclerViewGestureListener extends GestureDetector.SimpleOnGestureListener {
	final MoveAppsAdapter adapter;
	final int position;
	final ListItemViewHolder viewHolder;

	RecyclerViewGestureListener(MoveAppsAdapter adapter, int position, ListItemViewHolder viewHolder) {
		super();
		this.adapter = adapter;
		this.position = position;
		this.viewHolder = viewHolder;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
        	PInfo temp_pi;
        	
        	if (MoveApps.activatedMultiSelect) {
        		if (adapter.getSelectedItemCount() == 0)
        			//Unselecting all items, hence turn off multiSelect
        			MoveApps.activatedMultiSelect = false;
        	} else { 
        		//Not in multiSelect mode
    			temp_pi = adapter.getItem(position);
        		if (adapter.fragment.tabPosition == 0) {
    				MoveApps.checkWarnings(temp_pi, false, viewHolder.context, true);
        		} else {
    				if (adapter.fragment.tabPosition == 1)
    	    			HomeActivity.showHelpMessage(adapter.fragment.getString(R.string.move_app_to_phone));
    				HomeActivity.openDetails(temp_pi.pname, viewHolder.context);
    			}
        	}  
    	
	    return super.onSingleTapConfirmed(e);
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		//Start multiSelect mode and select the pressed item
		if (!MoveApps.activatedMultiSelect) {
			MoveApps.activatedMultiSelect = true;
			onSingleTapUp(e);
		}
        super.onLongPress(e);
	}
   
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	if (MoveApps.activatedMultiSelect) {
    		adapter.toggleSelection(position);
    	}
        return super.onSingleTapUp(e);
    }
}
