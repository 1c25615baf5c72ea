/*
 * Feeds a RecyclerView with PInfo rows. A plain tap uninstalls the row's app, and a long press
 * turns on multi-select, where taps toggle rows instead. The multi-select flag is the static
 * Uninstaller.activatedMultiSelect, which this adapter and its gesture listener both read and
 * write. Each bind attaches a gesture detector that routes touches to RecyclerViewGestureListener,
 * which calls back into toggleSelection. Each row also has an options popup to uninstall, open or
 * back up the app; the backup runs as an AsyncTask behind a modal progress dialog.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.GestureDetector;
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

public class UninstallerAdapter extends RecyclerView.Adapter<UninstallerAdapter.ListItemViewHolder> {
    /**
     * Rows currently shown, replaced wholesale by itemsChanged; addData and removeData edit it in
     * place, so it must be a list that supports add and remove.
     */
    private List<PInfo> items;

    /**
     * Selected rows keyed by package name, so a selection follows the app and not its row when the
     * list is reordered or filtered. The value is the index recorded when the row was selected.
     */
    private Map<String, Integer> selectedItems = new HashMap<>();


    UninstallerAdapter(List<PInfo> items) {
        // Rejected up front because getItemCount and every bind read the list directly.
        if(items == null)
            throw new IllegalArgumentException("modelData must not be null");

        this.items = items;
        selectedItems = new HashMap<>();
    }

    public void itemsChanged(List<PInfo> items){
        this.items = items;
        // Full refresh, since the new list may differ in length and order from the old one.
        notifyDataSetChanged();
    }

    public void addData(PInfo data,int position){
        items.add(position,data);
        // The position must lie in 0..size; the targeted notify lets the RecyclerView animate just
        // the new row.
        notifyItemInserted(position);
    }

    public void removeData(int position){
        // The position must lie in 0..size-1, or the list throws before the view is notified.
        items.remove(position);
        notifyItemRemoved(position);
    }

    public PInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public UninstallerAdapter.ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view, viewGroup, false);
        return new ListItemViewHolder(itemView);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(final ListItemViewHolder viewHolder, final int position) {
        PInfo item = items.get(position);
        viewHolder.setItem(item);

        // On API 11 and newer only the activated flag is set on the view; the manual branch below
        // swaps drawables instead.
        if(!HomeActivity.isBelowLevel11)
            viewHolder.itemView.setActivated(selectedItems.containsKey(item.pname));
        else {
            // Older platforms don't show the activated state, so the background is swapped by hand
            ViewCompat.setActivated(viewHolder.itemView,selectedItems.containsKey(item.pname));
            // Outside multi-select every row gets the plain selector, even if entries are still
            // left in the selection map.
            if(Uninstaller.activatedMultiSelect) {
                if (selectedItems.containsKey(item.pname))
                    viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape_act);
                else
                    viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape);
            }else
                viewHolder.itemView.setBackgroundResource(R.drawable.list_selector_rcv);
        }

        // A new listener and detector are made at each bind. The tap handlers read
        // getAdapterPosition at gesture time and not the captured position, which may be stale by
        // then.
        viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            GestureDetectorCompat gd = new GestureDetectorCompat(viewHolder.context, new RecyclerViewGestureListener(UninstallerAdapter.this, viewHolder));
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

        // The package name is the selection key, so selecting a row twice removes it rather than
        // adding a duplicate.
        String pname = items.get(pos).pname;

        if (selectedItems.containsKey(pname)) {
            selectedItems.remove(pname);
        } else {
            // Prefer the item's original index when it has one
            int id = pos;
            // Example: the row at position 3 with oldID 17 is stored as 17; the same row with
            // oldID -1 is stored as 3.
            if(items.get(pos).oldID != -1)
                id = items.get(pos).oldID;
            selectedItems.put(pname, id);
        }

        // A whole-list refresh is used so every bound row redraws its activated state.
        notifyDataSetChanged();
    }

    public void clearSelections() {
        selectedItems.clear();
        // Clearing the selection also leaves multi-select mode before the rows redraw.
        Uninstaller.activatedMultiSelect = false;
        notifyDataSetChanged();
    }

    public void clearSelectedItems() {
        // Swaps in an empty map and leaves multi-select mode without notifying the adapter, unlike
        // clearSelections.
        selectedItems = new HashMap<>();
        Uninstaller.activatedMultiSelect = false;
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItemsIds() {
        // The values come out in HashMap iteration order, not list order, and two names that
        // stored the same index give that index twice.
        List<Integer> items =
                new ArrayList<>(selectedItems.size());
        for (String key : selectedItems.keySet()) {
            items.add(selectedItems.get(key));
        }
        return items;
    }

    public ArrayList<PInfo> getSelectedItems() {
        ArrayList<PInfo> items = new ArrayList<>(selectedItems.size());
        // By package name from the whole list: the stored positions go stale after a search or a re-sort
        for (PInfo app : Uninstaller.allApps) {
            if (selectedItems.containsKey(app.pname))
                items.add(app);
        }
        return items;
    }


    public class ListItemViewHolder extends RecyclerView.ViewHolder  {
        PInfo item;
        TextView appName;
        TextView pkgName;
        TextView version;
        TextView date;
        TextView size;
        ImageView appSD;
        ImageView icon;
        ImageView options;
        Context context;

        public ListItemViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();

            // Child views are looked up once per holder and reused across rebinds.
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
                    // A new popup is built on each click, anchored to the options icon.
                    PopupMenu popupMenu = new PopupMenu(context,v);
                    popupMenu.inflate(R.menu.uninstaller);
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch(item.getItemId()){
                                case  R.id.uninstall: {
                                    // The holder's item field is read when the menu item is
                                    // clicked, so the action applies to whatever app setItem last
                                    // bound to this row.
                                    HomeActivity.uninstallApp(ListItemViewHolder.this.item.pname,context);
                                    return true;
                                }
                                case  R.id.appBackup: {
                                    // The backup starts only if external storage is writable;
                                    // otherwise only a long toast is shown.
                                    if(!HomeActivity.isExternalStorageWritable())
                                        Toast.makeText(context,R.string.backup_not_performed,Toast.LENGTH_LONG).show();
                                    else {
                                        // The package name is passed first and the APK path
                                        // second; doInBackground passes them to saveApkFile in the
                                        // reverse order.
                                        new CreateBackup().execute(ListItemViewHolder.this.item.pname, ListItemViewHolder.this.item.apkFilePath);
                                    }
                                    return true;
                                }
                                case  R.id.appOpen: {
                                    HomeActivity.openApp(ListItemViewHolder.this.item.pname,context);
                                    return true;
                                }
                                default:
                                    // Unknown menu ids are not consumed.
                                    return false;
                            }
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
            // Versions longer than 13 characters are cut to their first 10 plus "...". For
            // example, the 14-character "1.2.3-beta.456" shows as "1.2.3-beta...", while a
            // 13-character version shows in full.
            if (item.versionName != null)
                if (item.versionName.length() > 13)
                    version.setText("Ver: " + item.versionName.substring(0,10) + "...");
                else
                    version.setText("Ver: " + item.versionName);
            else
                version.setText("Ver: ");

            // installDate is read as epoch milliseconds and formatted as month/day/year under the
            // default locale.
            Date d = new Date(item.installDate);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            date.setText(sdf.format(d));

            size.setText(HomeActivity.sizeToStr(item.codeSize));
        }

        public class CreateBackup extends AsyncTask<String, Integer, String> {
            ProgressDialog progressDialog;

            @Override
            protected String doInBackground(String... params) {
                // "1" means the APK was saved; any exception from saveApkFile yields "0".
                String backupResult = "0";
                try {
                    AppsBackup.saveApkFile(params[1], params[0]);
                    backupResult = "1";
                } catch (Exception e) {
                    backupResult = "0";
                }
                return backupResult;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog cannot be cancelled or tapped away, so the user waits until
                // onPostExecute dismisses it.
                progressDialog = new ProgressDialog(ListItemViewHolder.this.itemView.getContext());
                progressDialog.setMessage("Backup in progress...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Dismissal is guarded so a dialog whose window is already gone only prints a
                // trace instead of stopping the result toast.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any result other than "0" counts as success, and only success records a new
                // last-backup timestamp.
                if (result.compareTo("0") != 0) {
                    Toast.makeText(ListItemViewHolder.this.itemView.getContext(), R.string.backup_completed, Toast.LENGTH_SHORT).show();
                    AppsBackup.updateLastBackupTimeStamp(ListItemViewHolder.this.itemView.getContext());
                } else {
                    Toast.makeText(ListItemViewHolder.this.itemView.getContext(), R.string.backup_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    class RecyclerViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        final UninstallerAdapter adapter;
        final UninstallerAdapter.ListItemViewHolder viewHolder;

        RecyclerViewGestureListener(UninstallerAdapter adapter, UninstallerAdapter.ListItemViewHolder viewHolder){
            this.adapter = adapter;
            this.viewHolder = viewHolder;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // In multi-select the toggle has already happened in onSingleTapUp, which fires before
            // this confirmation. So deselecting the last selected row drops the count to 0 here
            // and ends multi-select mode.
            if (Uninstaller.activatedMultiSelect) {
                if(adapter.getSelectedItemCount() == 0) {
                    Uninstaller.activatedMultiSelect = false;
                }
            }
            else if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
                HomeActivity.uninstallApp(adapter.getItem(viewHolder.getAdapterPosition()).pname, viewHolder.context);
            // In multi-select a confirmed tap never uninstalls; outside it, a valid position leads
            // to the uninstall call.
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press switches on multi-select and selects the pressed item
            if (!Uninstaller.activatedMultiSelect) {
                    // The flag is set first so the onSingleTapUp call below passes its check and
                    // selects the pressed row.
                    Uninstaller.activatedMultiSelect = true;
                onSingleTapUp(e);
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // NO_POSITION is skipped, because toggleSelection would index the list with it.
            if (Uninstaller.activatedMultiSelect && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
                this.adapter.toggleSelection(viewHolder.getAdapterPosition());
            return super.onSingleTapUp(e);
        }
    }
}
