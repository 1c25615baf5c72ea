package com.tornerix.moveapps;

import android.view.GestureDetector;
import android.view.MotionEvent;

class RecyclerViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final UninstallerAdapter adapter;
    final int position;
    final UninstallerAdapter.ListItemViewHolder viewHolder;

    RecyclerViewGestureListener(UninstallerAdapter adapter, int position, UninstallerAdapter.ListItemViewHolder viewHolder){
        this.adapter = adapter;
        this.position = position;
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        if (Uninstaller.activatedMultiSelect) {
            if(adapter.getSelectedItemCount() == 0) {
                Uninstaller.activatedMultiSelect = false;
            }
        }
        else
            HomeActivity.uninstallApp(adapter.getItem(position).pname, viewHolder.context);
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press switches on multi-select and selects the pressed item
        if (!Uninstaller.activatedMultiSelect) {
                Uninstaller.activatedMultiSelect = true;
            onSingleTapUp(e);
        }
        super.onLongPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (Uninstaller.activatedMultiSelect)
            this.adapter.toggleSelection(position);
        return super.onSingleTapUp(e);
    }
}
