/*
 * Shows installed apps as a RecyclerView tab. Each row has a popup menu that opens the app's store
 * page or its system details screen, and touch gestures drive a multi-select mode. onCreateView
 * builds the list view and a DisableAppsAdapter. Rows bind HPInfo records through
 * ListItemViewHolder, and each row's touches go to a RecyclerViewGestureListener, which calls back
 * into the adapter's selection methods. The adapter holds the selection as a map from package name
 * to id. Whether multi-select is on and which tab is current are static fields on DisableApps,
 * shared by every tab's adapter.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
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

public class DisableAppsFragment extends Fragment {
    public static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";

    RecyclerView listView;
    TextView emptyView;
    public int position;

    DisableAppsAdapter itemsAdapter;

    ArrayList<HPInfo> items;

    public static DisableAppsFragment newInstance(ArrayList<HPInfo> items) {
        DisableAppsFragment fragment = new DisableAppsFragment();
        // The tab's section number goes into this bundle; without one it reads as 0
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.apps_backup_child, container, false);

        // Relies on newInstance having set an arguments bundle, since getArguments returns null
        // when none was set.
        position = getArguments().getInt(ARG_SECTION_NUMBER);

        ArrayList<HPInfo> tempApps = new ArrayList<HPInfo>();
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        listView = (RecyclerView) rootView.findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);
        // The adapter starts on a fresh empty list, so the tab shows no rows until itemsChanged or
        // addData hands it apps.
        itemsAdapter = new DisableAppsAdapter(tempApps);
        listView.setAdapter(itemsAdapter);
        return rootView;
    }

    /**
     * Binds HPInfo rows and keys selection by package name rather than row index.
     */
    class DisableAppsAdapter extends RecyclerView.Adapter<DisableAppsAdapter.ListItemViewHolder> {

        /**
         * Lets RecyclerViewGestureListener reach the enclosing fragment, which it uses for
         * getString.
         */
        final DisableAppsFragment fragment = DisableAppsFragment.this;

        /**
         * The key is the package name. The value is the id that getSelectedItemsIds reports: the
         * app's oldID, or its row position at selection time when oldID is -1.
         */
        private Map<String, Integer> selectedItems = new HashMap<String, Integer>();

        private List<HPInfo> items;

        DisableAppsAdapter(List<HPInfo> items) {
            if (items == null) {
                throw new IllegalArgumentException("modelData must not be null");
            }
            this.items = items;
            selectedItems = new HashMap<String, Integer>();
        }

        /**
         * Swaps in the new list by reference and redraws every row. Selection entries are kept, so
         * apps whose package names are still present stay marked.
         */
        public void itemsChanged(List<HPInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Inserts into the backing list itself, so the caller's list object changes too. position
         * must lie in 0..size, or List.add throws.
         */
        public void addData(HPInfo data, int position) {
            items.add(position, data);
            notifyItemInserted(position);
        }

        /**
         * position must lie in 0..size-1. The selection map is left as is, so a removed app's
         * package name stays selected.
         */
        public void removeData(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        public HPInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_view, viewGroup, false);

            return new ListItemViewHolder(itemView);
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(final ListItemViewHolder viewHolder, final int position) {
            // This bind-time position goes stale after inserts or removals, so the gesture
            // listener reads getAdapterPosition when a gesture happens instead.
            final HPInfo item = items.get(position);

            viewHolder.setItem(item);

            // The direct setActivated call needs API 11, which the NewApi suppression covers. The
            // other branch pairs the compat call with backgrounds picked by hand: the active shape
            // for a selected row during multi-select, the plain shape for an unselected one, and
            // the selector drawable when multi-select is off.
            if (!HomeActivity.isBelowLevel11) {
                viewHolder.itemView.setActivated(selectedItems.containsKey(item.pname));
            } else {
                ViewCompat.setActivated(viewHolder.itemView, selectedItems.containsKey(item.pname));
                if (DisableApps.activatedMultiSelect) {
                    if (selectedItems.containsKey(item.pname))
                        viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape_act);
                    else
                        viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape);
                } else {
                    viewHolder.itemView.setBackgroundResource(R.drawable.list_selector_rcv);
                }
            }

            // Each bind installs a new listener with its own GestureDetectorCompat tied to this
            // holder. Returning the detector's result decides whether the touch is consumed.
            viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {

                GestureDetectorCompat gd = new GestureDetectorCompat(viewHolder.context,
                        new RecyclerViewGestureListener(DisableAppsAdapter.this, viewHolder));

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

        /**
         * Adds or removes the row's package name. Example: tapping position 3 whose oldID is -1
         * stores 3; with oldID 7 it stores 7; a second tap removes the entry. notifyDataSetChanged
         * rebinds every row so each activated look and background matches the map.
         */
        public void toggleSelection(int pos) {
            String pname = items.get(pos).pname;
            if (selectedItems.containsKey(pname)) {
                selectedItems.remove(pname);
            } else {
                int id = pos;
                if (items.get(pos).oldID != -1) {
                    id = items.get(pos).oldID;
                }
                selectedItems.put(items.get(pos).pname, id);
            }

            notifyDataSetChanged();
        }

        /**
         * Empties the map and leaves multi-select, then redraws so no row still looks selected.
         */
        public void clearSelections() {
            selectedItems.clear();
            DisableApps.activatedMultiSelect = false;
            notifyDataSetChanged();
        }

        /**
         * The same reset without a redraw, so rows keep their selected look until they are next
         * bound.
         */
        public void clearSelectedItems() {
            selectedItems = new HashMap<String, Integer>();
            DisableApps.activatedMultiSelect = false;
        }

        public int getSelectedItemCount() {
            return selectedItems.size();
        }

        /**
         * Returns the stored ids in HashMap iteration order, which is neither selection order nor
         * list order. The list is empty when nothing is selected.
         */
        public List<Integer> getSelectedItemsIds() {
            List<Integer> items =
                    new ArrayList<Integer>(selectedItems.size());

            for (String key : selectedItems.keySet()) {
                items.add(selectedItems.get(key));
            }

            return items;
        }

        /**
         * The result follows allApps order and holds every allApps entry whose package name is
         * selected, so two entries sharing a package name would both appear.
         */
        public ArrayList<HPInfo> getSelectedItems() {
            ArrayList<HPInfo> items =
                    new ArrayList<HPInfo>(selectedItems.size());

            // By package name: a tab's positions are not positions in allApps, and go stale after a search
            for (HPInfo app : DisableApps.allApps) {
                if (selectedItems.containsKey(app.pname))
                    items.add(app);
            }
            return items;
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView appName;
            TextView pkgName;
            ImageView appSD;
            TextView version;
            TextView date;
            TextView size;
            ImageView options;
            Context context;
            HPInfo item;

            /**
             * Looks up the child views once per holder. The options menu reads this.item at click
             * time, so it acts on whichever app the holder was last bound to.
             */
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

                options.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tab 0 gets the menu with the disable entry and any other tab the one
                        // with enable. Either entry opens the app's details screen and shows the
                        // matching help text.
                        if (DisableApps.currentTab == 0) {
                            PopupMenu popupMenu = new PopupMenu(context, v);
                            popupMenu.inflate(R.menu.disable_apps_enable);
                            popupMenu.show();

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    boolean handled = true;
                                    switch (item.getItemId()) {
                                        case R.id.playstore:
                                            HomeActivity.openMarket(ListItemViewHolder.this.item.pname, context);
                                            break;
                                        case R.id.disable:
                                            HomeActivity.openDetails(ListItemViewHolder.this.item.pname, context);
                                            // getString resolves against the enclosing fragment,
                                            // which must still be attached to an activity when the
                                            // menu item is picked.
                                            HomeActivity.showHelpMessage(getString(R.string.disable_msg));

                                            break;

                                        default:
                                            handled = false;
                                            break;
                                    }
                                    // Returning false for any other id leaves the click to other
                                    // handlers.
                                    return handled;
                                }
                            });
                        } else {
                            PopupMenu popupMenu = new PopupMenu(context, v);
                            popupMenu.inflate(R.menu.disable_apps_disable);
                            popupMenu.show();

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    boolean handled = true;
                                    switch (item.getItemId()) {
                                        case R.id.playstore:
                                            HomeActivity.openMarket(ListItemViewHolder.this.item.pname, context);
                                            break;
                                        case R.id.enable:
                                            HomeActivity.openDetails(ListItemViewHolder.this.item.pname, context);
                                            HomeActivity.showHelpMessage(getString(R.string.enable_msg));

                                            break;

                                        default:
                                            handled = false;
                                            break;
                                    }
                                    return handled;
                                }
                            });
                        }
                    }
                });
            }

            /**
             * Fills the row from item. Version names longer than 13 characters are cut to 10 plus
             * an ellipsis: "1.2.3-beta-build7" (17 characters) shows as "Ver: 1.2.3-beta...", a
             * 13-character name is shown whole, and a null name shows just "Ver: ".
             */
            public void setItem(HPInfo item) {
                this.item = item;

                appName.setText(item.appname);
                pkgName.setText(item.pname);
                icon.setImageDrawable(item.icon);

                if (item.versionName != null) {
                    if (item.versionName.length() > 13) {
                        version.setText("Ver: " + item.versionName.substring(0, 10) + "...");
                    } else {
                        version.setText("Ver: " + item.versionName);
                    }
                } else
                    version.setText("Ver: ");

                // installDate is read as epoch milliseconds and printed as month/day/year in the
                // device's default time zone. A new formatter is built on every bind.
                Date d = new Date(item.installDate);
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                date.setText(sdf.format(d));
                size.setText(HomeActivity.sizeToStr(item.codeSize));
            }
        }

    }

    /**
     * Shows the empty view in place of the list when the adapter has no rows. onCreateView must
     * have run first, since both views and the adapter are created there.
     */
    public void checkForEmpty() {
        if (itemsAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delegates to the adapter, so the result follows allApps order.
     */
    public ArrayList<HPInfo> getSelectedItems() {
        return itemsAdapter.getSelectedItems();
    }
}
