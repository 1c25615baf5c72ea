/*
 * Feeds a RecyclerView with PInfo rows for the usage screen and tracks a multi-select choice keyed
 * by package name. onBindViewHolder fills each row through ListItemViewHolder.setItem, marks it
 * activated when its package is in selectedItems, and attaches a gesture detector whose taps and
 * long presses call toggleSelection. Whether multi-select is on lives in the static
 * AppsByUsage.activatedMultiSelect, shared with the screen, while the picked rows live here and
 * are read back through getSelectedItems or getSelectedItemsIds. The static AppsByUsage.currTab
 * decides which columns a row shows.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppsByUsageAdapter extends RecyclerView.Adapter<AppsByUsageAdapter.ListItemViewHolder> {

    /**
     * Backing list held by reference, so addData and removeData change the caller's list as well
     * as the rows.
     */
    private List<PInfo> items;
    /**
     * Maps package name to the row index saved at selection time, or to the item's oldID when it
     * has one; keying by name keeps a pick tied to its app when rows move.
     */
    private Map<String,Integer> selectedItems = new HashMap<String,Integer>();


    AppsByUsageAdapter(List<PInfo> items) {
        if (items == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.items = items;

        selectedItems = new HashMap<String,Integer>();
    }

    /**
     * Swaps in a new list and redraws every row; selectedItems is kept, so packages already picked
     * stay highlighted wherever they now appear.
     */
    public void itemsChanged(List<PInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Announces only the inserted row so RecyclerView can animate it; position must be from 0 to
     * the list size or List.add throws before any notify.
     */
    public void addData(PInfo data, int position) {
        items.add(position, data);
        notifyItemInserted(position);
    }

    /**
     * An out-of-range position throws from List.remove before the row is announced.
     */
    public void removeData(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public PInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_appsbyusage, viewGroup, false);
        return new ListItemViewHolder(itemView);
    }


    @Override
    @SuppressLint("NewApi")
    public void onBindViewHolder(final ListItemViewHolder viewHolder, final int position) {
        PInfo item = items.get(position);
        viewHolder.setItem(item);
        // On newer platforms the activated state alone drives the row look; the other branch also
        // picks the background drawable by hand.
        if(!HomeActivity.isBelowLevel11) {
            viewHolder.itemView.setActivated(selectedItems.containsKey(item.pname));
        }
        else {
            ViewCompat.setActivated(viewHolder.itemView, selectedItems.containsKey(item.pname));

            // Selected rows get the active shape only while multi-select is on; outside it every
            // row uses the normal selector.
            if (AppsByUsage.activatedMultiSelect) {
                if (selectedItems.containsKey(item.pname)) {
                    viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape_act);
                } else {
                    viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape);
                }

            } else {

                viewHolder.itemView.setBackgroundResource(R.drawable.list_selector_rcv);
            }
        }
        // A new detector is built on each bind and receives every touch on the row; the listener
        // returns its result, so gestures it consumes stop here.
        viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            GestureDetectorCompat gd = new GestureDetectorCompat(viewHolder.context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // GestureDetector reports onSingleTapUp first and confirms the tap later, so
                    // in multi-select the row is already toggled; if that emptied the selection,
                    // the mode ends, otherwise a plain tap opens the app's details.
                    if (AppsByUsage.activatedMultiSelect) {
                        // Already in contextual action bar mode
                        if(AppsByUsageAdapter.this.getSelectedItemCount() == 0) {
                            AppsByUsage.activatedMultiSelect = false;
                        }

                    } else if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // Show app details intent
                        HomeActivity.openDetails(AppsByUsageAdapter.this.getItem(viewHolder.getAdapterPosition()).pname, viewHolder.context);
                    }
                    return super.onSingleTapConfirmed(e);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press ends without a tap callback, so entering multi-select toggles
                    // the pressed row directly; when the mode is already on, a long press selects
                    // nothing.
                    if(!AppsByUsage.activatedMultiSelect) {
                        AppsByUsage.activatedMultiSelect = true;
                        onSingleTapUp(e);
                    }
                    super.onLongPress(e);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // The position is read at gesture time rather than bind time, since rows may
                    // have moved; NO_POSITION means the row has no current item in the adapter.
                    if (AppsByUsage.activatedMultiSelect && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AppsByUsageAdapter.this.toggleSelection(viewHolder.getAdapterPosition());
                    }
                    return super.onSingleTapUp(e);
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gd.onTouchEvent(event);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void toggleSelection(int pos) {
        // Example: the row at 4 with oldID 12 is stored as 12, and with oldID -1 as 4; a second
        // toggle removes it by name whatever value was stored.
        String pname = items.get(pos).pname;
        if (selectedItems.containsKey(pname)) {
            selectedItems.remove(pname);
        } else {
            if(items.get(pos).oldID != -1) {
                pos = items.get(pos).oldID;
            }
            selectedItems.put(pname,pos);
        }
        // Every row is rebound so activated states and backgrounds follow the new selection.
        notifyDataSetChanged();
    }

    /**
     * Empties the selection, ends multi-select, then redraws all rows.
     */
    public void clearSelections() {
        selectedItems.clear();
        AppsByUsage.activatedMultiSelect = false;
        notifyDataSetChanged();
    }
    /**
     * Same reset without a redraw, so rows keep their drawn state until they are next bound.
     */
    public void clearSelectedItems()    {
        selectedItems = new HashMap<String,Integer>();
        AppsByUsage.activatedMultiSelect = false;

    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns the stored positions or oldIDs in HashMap iteration order, which is unspecified and
     * unrelated to list order.
     */
    public List<Integer> getSelectedItemsIds() {
        List<Integer> items = new ArrayList<Integer>(selectedItems.size());
        for (String key : selectedItems.keySet()) {
            items.add(selectedItems.get(key));
        }
        return items;
    }
    /**
     * Result follows the order of AppsByUsage.allApps, and a selected package missing from it is
     * left out.
     */
    public ArrayList<PInfo> getSelectedItems() {
        ArrayList<PInfo> items = new ArrayList<PInfo>(selectedItems.size());
        // By package name from the whole list: the stored positions go stale after a search or a re-sort
        for (PInfo app : AppsByUsage.allApps) {
            if (selectedItems.containsKey(app.pname))
                items.add(app);
        }
        return items;
    }

    /**
     * Looks up the row's views once per holder; item is replaced on each bind, so the options menu
     * acts on the app shown at click time.
     */
    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        PInfo item;
        Context context;
        ImageView icon;
        TextView appName, pkgName, version, date, size, dataRecv, dataSent;
        ImageView options, appSD;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            icon = (ImageView) itemView.findViewById(R.id.icon);
            appName = (TextView) itemView.findViewById(R.id.appName);
            pkgName = (TextView) itemView.findViewById(R.id.packageName);
            appSD = (ImageView) itemView.findViewById(R.id.appSD);
            version = (TextView) itemView.findViewById(R.id.version);
            date = (TextView) itemView.findViewById(R.id.date);
            size = (TextView) itemView.findViewById(R.id.size);
            options = (ImageView) itemView.findViewById(R.id.options);
            dataSent = (TextView) itemView.findViewById(R.id.dataSent);
            dataRecv = (TextView) itemView.findViewById(R.id.dataRecv);

            options.setOnClickListener(	new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(context, v);
                    popupMenu.inflate(R.menu.apps_by_usage);
                    popupMenu.show();
                    // Known menu ids return true to mark the click handled; any other id returns
                    // false.
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            boolean retVal = true;
                            switch (menuItem.getItemId()) {
                                case R.id.appOpen:
                                    HomeActivity.openApp(item.pname, context);
                                    break;
                                case R.id.playstore:
                                    HomeActivity.openMarket(item.pname, context);
                                    break;
                                case R.id.uninstall:
                                    HomeActivity.uninstallApp(item.pname, context);
                                    break;
                                case R.id.appDetails:
                                    HomeActivity.openDetails(item.pname, context);
                                    break;
                                default:
                                    retVal = false;
                                    break;
                            }
                            return retVal;
                        }
                    });
                }
            });
        }

        public void setItem(PInfo item) {
            this.item = item;

            appName.setText(item.appname);
            pkgName.setText(item.pname);
            icon.setImageDrawable(item.icon);

            if(item.versionName != null) {
                // Long versions are cut: "1.2.3-beta-build45" (18 chars) becomes "Ver:
                // 1.2.3-beta..."; versions of 13 chars or fewer are shown whole.
                if (item.versionName.length() > 13) {
                    version.setText("Ver: " + item.versionName.substring(0, 10) + "...");
                } else {
                    version.setText("Ver: " + item.versionName);
                }
            }
            else {
                version.setText("Ver: ");
            }

            // installDate is taken as epoch milliseconds and shown as month/day/year in the
            // default locale.
            Date d = new Date(item.installDate);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            date.setText(sdf.format(d));
            dataRecv.setText(context.getString(R.string.recv) + ": " + HomeActivity.sizeToStr(item.dataRecv));
            dataSent.setText(context.getString(R.string.sent) + ": " + HomeActivity.sizeToStr(item.dataSent));

            // Tab 0 shows traffic received and sent; every other tab shows install date and
            // version instead.
            if (AppsByUsage.currTab == 0) {
                date.setVisibility(View.GONE);
                version.setVisibility(View.GONE);
                dataRecv.setVisibility(View.VISIBLE);
                dataSent.setVisibility(View.VISIBLE);

            } else {
                date.setVisibility(View.VISIBLE);
                version.setVisibility(View.VISIBLE);
                dataRecv.setVisibility(View.GONE);
                dataSent.setVisibility(View.GONE);

            }

            // On tab 1 a measured size from actualSizeMap wins when the package has one; otherwise
            // codeSize is shown.
            if (AppsByUsage.currTab == 1 && AppsByUsage.actualSizeMap.containsKey(item.pname)) {
                size.setText(HomeActivity.sizeToStr(AppsByUsage.actualSizeMap.get(item.pname)));
            }
            else {
                size.setText(HomeActivity.sizeToStr(item.codeSize));

            }

        }
    }
}
