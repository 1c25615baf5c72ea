/*
 * Shows PInfo app entries in a RecyclerView and tracks a multi-selection keyed by package name.
 * onBindViewHolder fills each row through ListItemViewHolder.setItem, marks the row activated when
 * its package is selected, and attaches a gesture detector. A long press turns on the shared
 * AppManager.activatedMultiSelect flag and selects the row; later taps toggle rows; with the flag
 * off, a tap opens the app's details. Each row's options button opens a popup menu, whose backup
 * entry runs CreateBackup off the main thread. Callers read the selection through getSelectedItems
 * or getSelectedItemsIds and reset it with clearSelections or clearSelectedItems.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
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
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppManagerAdapter extends RecyclerView.Adapter<AppManagerAdapter.ListItemViewHolder> {

    /**
     * The list is held by reference, not copied, so addData and removeData change the caller's
     * list too; it must support add and remove at an index.
     */
    private List<PInfo> items;
    /**
     * Keys are package names, so a selection survives the list being replaced or reordered; each
     * value is the row position at selection time, or the item's oldID when that is not -1.
     */
    private Map<String, Integer> selectedItems = new HashMap<>();

    AppManagerAdapter(List<PInfo> items) {

        // Only null is rejected here; itemsChanged accepts a new list without this check.
        if (items == null)
            throw new IllegalArgumentException("modelData must not be null");

        this.items = items;
        selectedItems = new HashMap<>();
    }

    /**
     * Rebinds every row, but leaves selectedItems alone, so packages selected before the swap stay
     * selected if they appear in the new list.
     */
    public void itemsChanged(List<PInfo> newPInfos) {

        this.items = newPInfos;
        notifyDataSetChanged();
    }

    /**
     * The position must be between 0 and the current size, or List.add throws before any
     * notification is sent.
     */
    public void addData(PInfo pInfo, int position) {

        items.add(position, pInfo);
        notifyItemInserted(position);
    }

    public void removeData(int position){

        items.remove(position);
        notifyItemRemoved(position);
    }

    public PInfo getItem(int position) {

        return items.get(position);
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.list_view, viewGroup, false);

        return new ListItemViewHolder(itemView);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(final ListItemViewHolder viewHolder, final int position) {

        // position is only trusted for this bind; the gesture callbacks below re-read
        // getAdapterPosition because rows can shift after addData or removeData.
        PInfo item = items.get(position);

        viewHolder.setItem(item);

        // setActivated is called directly only when HomeActivity.isBelowLevel11 is false;
        // otherwise ViewCompat is used and the background is chosen by hand from the selection and
        // the multi-select flag.
        if (!HomeActivity.isBelowLevel11)
            viewHolder.itemView.setActivated(selectedItems.containsKey(item.pname));
        else {

            ViewCompat.setActivated(viewHolder.itemView, selectedItems.containsKey(item.pname));

            if (AppManager.activatedMultiSelect) {
                if (selectedItems.containsKey(item.pname)) {
                    viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape_act);
                } else {
                    viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape);
                }
            } else {
                viewHolder.itemView.setBackgroundResource(R.drawable.list_selector_rcv);
            }
        }

        // Declared inside the bind so it can reach this viewHolder; a new instance is made on
        // every bind and replaces the row's previous touch handling.
        class RecyclerViewGestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                // This fires after onSingleTapUp has already toggled the row, so a tap that
                // deselects the last item also ends multi-select mode.
                if (AppManager.activatedMultiSelect) {
                    if (getSelectedItemCount() == 0)
                        AppManager.activatedMultiSelect = false;
                } else if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) // none while the list awaits its next layout
                    HomeActivity.openDetails(getItem(viewHolder.getAdapterPosition()).pname, viewHolder.context);

                return super.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {

                // A long press enters multi-select mode and selects the pressed item
                if (!AppManager.activatedMultiSelect) {
                    AppManager.activatedMultiSelect = true;
                    // The detector does not report a tap-up after a long press, so it is called
                    // here by hand to select the pressed row.
                    onSingleTapUp(e);
                }

                super.onLongPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                // The position check guards both toggleSelection and the list lookup inside it
                // against a row that is being removed or moved.
                if (AppManager.activatedMultiSelect && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    toggleSelection(viewHolder.getAdapterPosition());

                return super.onSingleTapUp(e);
            }
        }

        viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {

            // Built once per listener, so its internal state carries from the down event to the up
            // event of one gesture.
            GestureDetectorCompat gd = new GestureDetectorCompat(viewHolder.context, new RecyclerViewGestureListener());

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The detector's result is returned as the touch result, so the row consumes only
                // the events the gesture listener reports as handled.
                return gd.onTouchEvent(event);
            }
        });
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {

        ImageView icon, appSD, options;
        TextView appName, pkgName, version, date, size;
        /**
         * Set by setItem on each bind; the popup-menu actions read it when clicked, so they act on
         * whatever app the row shows at that moment.
         */
        PInfo item;
        Context context;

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
            options = (ImageView) itemView.findViewById (R.id.options);

            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PopupMenu popupMenu = new PopupMenu(context,v);
                    popupMenu.inflate(R.menu.app_manager);
                    popupMenu.show();
                    // The listener is attached after show(), which still works because menu clicks
                    // arrive only later, on a separate event.
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            boolean rc=true;
                            switch (menuItem.getItemId()) {

                                case R.id.appOpen:
                                    HomeActivity.openApp(item.pname, context);
                                    break;
                                case R.id.appDetails:
                                    HomeActivity.openDetails(item.pname,context);
                                    break;
                                case R.id.appBackup:
                                    // The arguments are passed as package name first, then APK
                                    // path; doInBackground reads them in that order as params[0]
                                    // and params[1].
                                    if(!HomeActivity.isExternalStorageWritable())
                                        Toast.makeText(context, R.string.backup_not_performed, Toast.LENGTH_LONG).show();
                                    else
                                        new CreateBackup().execute(item.pname, item.apkFilePath);
                                    break;
                                case R.id.playstore:
                                    HomeActivity.openMarket(item.pname,context);
                                    break;
                                case R.id.uninstall:
                                    HomeActivity.uninstallApp(item.pname,context);
                                    break;
                                default:
                                    rc=false;
                                    break;
                            }

                            // false for unknown ids lets the menu fall back to its default
                            // handling.
                            return rc;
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

            if(item.versionName!=null) {

                // Names longer than 13 characters are cut to 10 plus "...": "1.2.3.4567890123" (16
                // chars) shows as "Ver: 1.2.3.4567...", while a 13-character name is shown whole.
                if(item.versionName.length()>13)
                    version.setText("Ver: "+item.versionName.substring(0,10)+"...");
                else
                    version.setText("Ver: "+item.versionName);
            }
            else
                version.setText("Ver: ");

            // installDate is read as epoch milliseconds and shown as month/day/year in the
            // device's default locale.
            Date d = new Date(item.installDate);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            date.setText(sdf.format(d));

            size.setText(HomeActivity.sizeToStr(item.codeSize));
        }

        public class CreateBackup extends AsyncTask<String, Integer, String> {

            ProgressDialog progressDialog;

            @Override
            protected String doInBackground(String... params) {

                // The result is a string flag: "1" when saveApkFile returns normally, "0" when it
                // throws any exception.
                String rc="0";
                try {
                    // saveApkFile takes the APK path first, then the package name.
                    AppsBackup.saveApkFile(params[1],params[0]);
                    rc="1";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return rc;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(itemView.getContext());
                progressDialog.setMessage("Backup in progress...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // If dismissing the dialog throws, the error is printed and the result toast
                    // still appears.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any result other than "0" counts as success; only then is the last-backup time
                // stamp updated.
                if (result.compareTo("0") != 0) {
                    Toast.makeText(itemView.getContext(), R.string.backup_completed, Toast.LENGTH_SHORT).show();

                    AppsBackup.updateLastBackupTimeStamp(itemView.getContext());
                } else
                    Toast.makeText(itemView.getContext(), R.string.backup_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Toggling a selected package removes it; otherwise the row is stored under its package name
     * with either its position or, if set, its oldID.
     */
    public void toggleSelection(int pos) {

        String pName = items.get(pos).pname;

        if(selectedItems.containsKey(pName))
            selectedItems.remove(pName);
        else {
            int itemID = pos;
            if (items.get(pos).oldID != -1)
                itemID = items.get(pos).oldID;

            selectedItems.put(pName, itemID);
        }
        // Rebinds every row so each one's activated look and background match the new selection.
        notifyDataSetChanged();
    }

    public void clearSelections() {
        selectedItems.clear();
        AppManager.activatedMultiSelect=false;
        notifyDataSetChanged();
    }

    /**
     * Unlike clearSelections, no rebind is requested, so rows already on screen keep their
     * activated look until they are bound again.
     */
    public void clearSelectedItems() {
        selectedItems = new HashMap<>();
        AppManager.activatedMultiSelect = false;
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Values come from a HashMap key set, so their order is not tied to the order of selection or
     * of the list.
     */
    public List<Integer> getSelectedItemsIds() {
        List<Integer> items = new ArrayList<Integer>(selectedItems.size());

        for (String key : selectedItems.keySet()) {
            items.add(selectedItems.get(key));
        }
        return items;
    }

    /**
     * Results follow the order of AppManager.allApps, and a selected package missing from allApps
     * is left out.
     */
    public ArrayList<PInfo> getSelectedItems() {
        ArrayList<PInfo> items = new ArrayList<PInfo>(selectedItems.size());

        // By package name from the whole list: the stored positions go stale after a search or a re-sort
        for (PInfo app : AppManager.allApps) {
            if (selectedItems.containsKey(app.pname))
                items.add(app);
        }
        return items;
    }
}
