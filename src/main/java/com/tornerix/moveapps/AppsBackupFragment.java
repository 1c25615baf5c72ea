/*
 * Shows one tab of app entries in a RecyclerView, with per-row option menus, multi-select, and
 * background tasks that copy or delete APK files. The fragment creates the list with an empty
 * adapter. Row data, selection state keyed by package name, and the option menus live in the inner
 * adapter and its view holder. Backup and delete both run off the shared static queue
 * AppsBackup.processQueueBackup: a menu action fills it with one BackupInfo, then
 * startCreateBackup or startDeleteBackup runs an AsyncTask. That task walks the queue, drives the
 * shared static progress dialog built by createProgressDialog, and finally asks the parent
 * AppsBackup fragment to refresh its list.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance stands for one tab. Its position, read from the arguments, decides which full list
 * getSelectedItems searches.
 */
public class AppsBackupFragment extends Fragment {
    /**
     * Bundle key for the tab's section number; onCreateView reads it into position.
     */
    public static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";
    public int position;

    ArrayList<HPInfo> items;
    AppsBackupAdapter itemsAdapter;
    RecyclerView listView;
    TextView emptyView;

    /**
     * Always attaches an argument bundle, so getArguments in onCreateView does not return null and
     * getInt can run.
     */
    public static AppsBackupFragment newInstance(ArrayList<HPInfo> items) {
        AppsBackupFragment fragment = new AppsBackupFragment();
        // The tab's section number goes into this bundle; without one it reads as 0
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * An empty public constructor is needed because the framework recreates fragments through it,
     * so setup has to travel in the arguments bundle, not in constructor parameters.
     */
    public AppsBackupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.apps_backup_child, container, false);
        position = getArguments().getInt(ARG_SECTION_NUMBER);
        // The adapter starts on its own empty list; rows appear only once itemsChanged or addData
        // supply data.
        ArrayList<HPInfo> tempApps = new ArrayList<>();

        emptyView = (TextView)rootView.findViewById(R.id.empty_view);

        listView = (RecyclerView)rootView.findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        listView.setLayoutManager(layoutManager);
        // Tells RecyclerView that item changes do not alter the list view's own size, so it can
        // skip relayout of the whole view on updates.
        listView.setHasFixedSize(true);
        itemsAdapter = new AppsBackupAdapter(tempApps);
        listView.setAdapter(itemsAdapter);
        return rootView;
    }

    /**
     * Swaps the empty-state text in for the list when the adapter has no rows. The adapter methods
     * do not call it, so it must be invoked after the data changes.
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
     * Static so the progress dialog's Cancel handlers can reach the running task. Each start
     * replaces the previous reference.
     */
    public static CreateBackup createBackup;
    public void startCreateBackup() {
        createBackup = new CreateBackup();
        // The "1" argument is not read by doInBackground, which takes its work from
        // AppsBackup.processQueueBackup.
        createBackup.execute("1");
    }

    /**
     * Holds the rows for this tab and a selection map, binds each HPInfo to a row view, and hands
     * touches to BackupGestureListener.
     */
    class AppsBackupAdapter extends RecyclerView.Adapter<AppsBackupAdapter.ListItemViewHolder> {

        /**
         * Kept so getSelectedItems can read the tab's position.
         */
        final AppsBackupFragment fragment = AppsBackupFragment.this;

        private List<HPInfo> items;
        /**
         * Maps package name to the id chosen in toggleSelection. Keying by package name keeps a
         * selection attached to its app when row positions shift after filtering.
         */
        private Map<String, Integer> selectedItems = new HashMap<>();

        /**
         * Throws IllegalArgumentException on null, so getItemCount and binding can rely on a list.
         * The reference is kept, not copied, so addData and removeData also change the caller's
         * list.
         */
        AppsBackupAdapter(List<HPInfo> items) {
            if(items == null)
                throw new IllegalArgumentException("modelData must not be null");
            this.items = items;
            this.selectedItems = new HashMap<>();
        }

        /**
         * Redraws every row for the new list. The selection map is left as it is, so apps still
         * present stay selected by package name.
         */
        public void itemsChanged(List<HPInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Animates only the inserted row. position must lie in 0..size, or List.add throws
         * IndexOutOfBoundsException.
         */
        public void addData(HPInfo data, int position) {
            items.add(position, data);
            notifyItemInserted(position);
        }

        /**
         * position must lie in 0..size-1. Only that row is animated out, and the rows after it
         * shift up by one.
         */
        public void removeData(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Throws IndexOutOfBoundsException outside 0..getItemCount()-1.
         */
        public HPInfo getItem(int position) {
            return this.items.get(position);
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
            // Activation follows selectedItems by package name, so a recycled holder shows the
            // right state for whichever app it now binds.
            final HPInfo item = items.get(position);
            viewHolder.setItem(item);
            // When HomeActivity.isBelowLevel11 is set, activation goes through ViewCompat and the
            // highlight is also drawn by background drawables. In multi-select mode the row gets
            // the selected or plain shape; outside it, the selector drawable.
            if (HomeActivity.isBelowLevel11) {
                ViewCompat.setActivated(viewHolder.itemView, selectedItems.containsKey(item.pname));
                if (AppsBackup.activatedMultiSelect) {
                    if (selectedItems.containsKey(item.pname))
                        viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape_act);
                    else
                        viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape);
                } else {
                    viewHolder.itemView.setBackgroundResource(R.drawable.list_selector_rcv);
                }
            } else {
                viewHolder.itemView.setActivated(selectedItems.containsKey(item.pname));
            }
            // A fresh touch listener with its own GestureDetectorCompat is attached on every bind.
            // Gestures go to BackupGestureListener with this adapter and holder, and the
            // detector's return value decides whether the touch is consumed.
            viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                GestureDetectorCompat gd = new GestureDetectorCompat(viewHolder.context, new BackupGestureListener(AppsBackupAdapter.this, viewHolder));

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
         * Flips the selection of the row at pos. A newly selected app stores its oldID unless that
         * is -1, otherwise pos. For example, row 3 with oldID -1 stores 3, and row 3 with oldID 7
         * stores 7. notifyDataSetChanged redraws all rows so the highlight updates.
         */
        public void toggleSelection(int pos) {
            String pname = items.get(pos).pname;
            if (selectedItems.containsKey(pname)) {
                selectedItems.remove(pname);
            } else {
                int id = pos;
                if (items.get(pos).oldID != -1)
                    id = items.get(pos).oldID;
                selectedItems.put(pname, id);
            }
            notifyDataSetChanged();
        }

        /**
         * Also leaves multi-select mode through the shared AppsBackup.activatedMultiSelect flag,
         * then redraws every row.
         */
        public void clearSelections() {
            selectedItems.clear();
            AppsBackup.activatedMultiSelect = false;
            notifyDataSetChanged();
        }

        /**
         * Same reset as clearSelections but without notifying the adapter, so visible rows keep
         * their old highlight until something rebinds them.
         */
        public void clearSelectedItems() {
            selectedItems = new HashMap<>();
            AppsBackup.activatedMultiSelect = false;
        }

        public int getSelectedItemCount() {
            return selectedItems.size();
        }

        /**
         * Ids come out in HashMap iteration order, which is neither selection order nor row order.
         */
        public List<Integer> getSelectedItemsIds() {
            List<Integer> items = new ArrayList<Integer>(selectedItems.size());
            for (String key : selectedItems.keySet()) {
                items.add(selectedItems.get(key));
            }
            return items;
        }

        /**
         * The result follows the order of the tab's full list and holds only apps found there.
         */
        public ArrayList<HPInfo> getSelectedItems() {
            ArrayList<HPInfo> items = new ArrayList<>(selectedItems.size());
            // By package name from the tab's whole list (tab INSTALLED is section 1): positions go stale after a search
            for (HPInfo app : fragment.position == 1 ? AppsBackup.allApps : AppsBackup.backupApps)
                if (selectedItems.containsKey(app.pname))
                    items.add(app);
            return items;
        }

        /**
         * Holds the widgets of one row and the HPInfo last bound to it, which the options menu
         * acts on.
         */
        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            HPInfo item;
            TextView appName, pkgName, version, date, size;
            /**
             * Context of the row view, used for popup menus, dialogs, toasts and the app actions.
             */
            Context context;
            ImageView options, icon, appSD;

            public ListItemViewHolder(View itemView) {
                super(itemView);
                context = itemView.getContext();
                icon = (ImageView)itemView.findViewById(R.id.icon);
                appName = (TextView)itemView.findViewById(R.id.appName);
                pkgName = (TextView)itemView.findViewById(R.id.packageName);
                appSD = (ImageView)itemView.findViewById(R.id.appSD);
                version = (TextView)itemView.findViewById(R.id.version);
                date = (TextView)itemView.findViewById(R.id.date);
                size = (TextView)itemView.findViewById(R.id.size);
                options = (ImageView)itemView.findViewById(R.id.options);

                // Set once per holder. It reads ListItemViewHolder.this.item at click time, so it
                // acts on whichever app the holder was last bound to.
                options.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tab 0 gets the menu for installed apps; any other tab gets the menu for
                        // saved APKs.
                        if (AppsBackup.currentTab == 0) {
                            PopupMenu popupMenu = new PopupMenu(context, v);
                            popupMenu.inflate(R.menu.app_backup);
                            popupMenu.show();

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.uninstall:
                                            HomeActivity.uninstallApp(ListItemViewHolder.this.item.pname, context);
                                            return true;
                                        case R.id.appOpen:
                                            HomeActivity.openApp(ListItemViewHolder.this.item.pname, context);
                                            return true;
                                        case R.id.appBackup:
                                            // A single-app backup replaces the shared queue
                                            // instead of appending to it, so the task started next
                                            // copies only this app.
                                            if (HomeActivity.isExternalStorageWritable()) {
                                                AppsBackup.processQueueBackup = new ArrayList<>();
                                                final BackupInfo temp = new BackupInfo();
                                                temp.apkFilePath = ListItemViewHolder.this.item.apkFilePath;
                                                temp.appname = ListItemViewHolder.this.item.appname;
                                                temp.pname = ListItemViewHolder.this.item.pname;
                                                temp.versionCode = ListItemViewHolder.this.item.versionCode;
                                                AppsBackup.processQueueBackup.add(temp);
                                                startCreateBackup();
                                            } else {
                                                Toast.makeText(getActivity(), R.string.backup_not_performed, Toast.LENGTH_LONG).show();
                                            }
                                            return true;
                                        case R.id.playstore:
                                            HomeActivity.openMarket(ListItemViewHolder.this.item.pname, context);
                                            return true;
                                    }
                                    return false;
                                }
                            });
                        } else {
                            PopupMenu popupMenu = new PopupMenu(context, v);
                            popupMenu.inflate(R.menu.app_backup_restore);
                            popupMenu.show();

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.action_restore:
                                            AppsBackup.installLocalApk(ListItemViewHolder.this.item.apkFilePath, context);
                                            break;
                                        case R.id.action_share:
                                            // Wraps the saved APK path in a one-element Uri list,
                                            // the form shareFile takes.
                                            ArrayList<Uri> files = new ArrayList<>();
                                            files.add(Uri.fromFile(new File(ListItemViewHolder.this.item.apkFilePath)));
                                            HomeActivity.shareFile(files, context);
                                            break;
                                        case R.id.action_playstore:
                                            HomeActivity.openMarket(ListItemViewHolder.this.item.pname, context);
                                            return true;
                                        case R.id.action_delete:
                                            // Deletion asks first: only Yes fills the queue with
                                            // this one file and starts DeleteBackup, and No closes
                                            // the dialog without changes.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setMessage("Are you sure?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    AppsBackup.processQueueBackup = new ArrayList<>();
                                                    final BackupInfo temp = new BackupInfo();
                                                    temp.apkFilePath = ListItemViewHolder.this.item.apkFilePath;
                                                    temp.appname = ListItemViewHolder.this.item.appname;
                                                    temp.pname = ListItemViewHolder.this.item.pname;
                                                    temp.versionCode = ListItemViewHolder.this.item.versionCode;
                                                    AppsBackup.processQueueBackup.add(temp);
                                                    startDeleteBackup();
                                                }
                                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                            builder.show();
                                            break;
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                });
            }

            /**
             * Copies one HPInfo into the row's widgets; the options menu relies on the item stored
             * here.
             */
            public void setItem(HPInfo item) {
                this.item = item;
                appName.setText(item.appname);
                pkgName.setText(item.pname);
                icon.setImageDrawable(item.icon);
                // Names longer than 13 characters are cut to 10 plus "...": "1.2.3-beta-build7"
                // (17 characters) shows as "Ver: 1.2.3-beta...", while a name of exactly 13 shows
                // whole. A null name leaves just "Ver: ".
                if (item.versionName != null) {
                    if (item.versionName.length() > 13)
                        version.setText("Ver: " + item.versionName.substring(0, 10) + "...");
                    else
                        version.setText("Ver: " + item.versionName);
                }
                else
                    version.setText("Ver: ");
                // Date(long) takes milliseconds since the epoch, so installDate must be in that
                // unit. The text is month/day/year in the device locale.
                Date d = new Date(item.installDate);
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                date.setText(sdf.format(d));
                size.setText(HomeActivity.sizeToStr(item.codeSize));
            }
        }
    }

    /**
     * Static for the same reason as createBackup: the Cancel confirmation reads it to cancel the
     * running delete.
     */
    public static DeleteBackup deleteBackup;
    public void startDeleteBackup() {
        deleteBackup = new DeleteBackup();
        deleteBackup.execute("1");
    }

    /**
     * Replaces the shared AppsBackup.prProgress with a new dialog titled for BACKUP, DELETE or,
     * for any other type, restore. Back presses and outside touches cannot dismiss it, so while
     * work runs the only way out is the Cancel button, which asks for confirmation first.
     */
    public void createProgressDialog(final AppsBackup.DialogType whichType) {
        AppsBackup.prProgress = new ProgressDialog(getActivity());
        if (whichType == AppsBackup.DialogType.BACKUP) {
            AppsBackup.prProgress.setTitle("Processing Backup");
            AppsBackup.prProgress.setMessage("Initiating...");
        } else if (whichType == AppsBackup.DialogType.DELETE) {
            AppsBackup.prProgress.setTitle("Deleting APKs");
            AppsBackup.prProgress.setMessage("Initiating...");
        } else {
            AppsBackup.prProgress.setTitle("Processing Restore");
            AppsBackup.prProgress.setMessage("Initiating...");
        }
        AppsBackup.prProgress.setCancelable(false);
        AppsBackup.prProgress.setCanceledOnTouchOutside(false);
        AppsBackup.prProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any exception while building the confirmation is printed, and then no
                // confirmation appears.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppsBackupFragment.this.getActivity());
                    builder.setTitle("Are you sure?");
                    if (whichType == AppsBackup.DialogType.BACKUP) {
                        builder.setMessage("This will cancel the backup, and no backup will be created.");
                    } else if (whichType == AppsBackup.DialogType.DELETE) {
                        builder.setMessage("This will cancel the delete process, APKs which are already deleted cannot not be recovered.");
                    } else {
                        builder.setMessage("This will cancel the restore, changes made already will not be reverted.");
                    }
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The Cancel button took the progress down; while the task goes on, it comes back
                            AsyncTask<String, Integer, String> task = whichType == AppsBackup.DialogType.BACKUP ? createBackup : deleteBackup;
                            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
                                AppsBackup.prProgress.show();
                        }
                    });
                    // cancel(true) interrupts the worker and makes AsyncTask call onCancelled
                    // instead of onPostExecute. The loops stop at their next isCancelled check, so
                    // files already copied or deleted stay that way.
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (whichType == AppsBackup.DialogType.BACKUP) {
                                if (createBackup != null)
                                    createBackup.cancel(true);
                            } else if (whichType == AppsBackup.DialogType.DELETE) {
                                if (deleteBackup != null)
                                    deleteBackup.cancel(true);
                            }
                        }
                    });
                    AlertDialog dialog_alert = builder.create();
                    dialog_alert.show();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies each queued APK through AppsBackup.saveApkFile on a worker thread and reports
     * progress as the number of finished items. Result "1" means every copy finished; "0" means an
     * exception or cancellation.
     */
    public class CreateBackup extends AsyncTask<String, Integer, String> {
        /**
         * The queue length is captured before the first progress call so doProgress can size the
         * bar.
         */
        int total;

        protected String doInBackground(String... params) {
            try {
                total = AppsBackup.processQueueBackup.size();
                doProgress(new Integer[]{0});

                // An exception from any copy jumps to the catch and ends the batch with "0",
                // skipping the remaining items.
                for (int i=0; i<AppsBackup.processQueueBackup.size(); ++i) {
                    if (isCancelled())
                        return "0";

                    AppsBackup.saveApkFile(AppsBackup.processQueueBackup.get(i).apkFilePath, AppsBackup.processQueueBackup.get(i).pname);
                    doProgress(new Integer[]{i + 1});
                }
                // The queue is replaced only after every item succeeded; on failure it keeps its
                // items.
                AppsBackup.processQueueBackup = new ArrayList<>();
                return "1";
            } catch (Exception e) {
                /// ignored
                return "0";
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog exists by the time doProgress
         * touches it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            createProgressDialog(AppsBackup.DialogType.BACKUP);
            AppsBackup.prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            AppsBackup.prProgress.show();
        }

        // the first update (0) also sets the bar's maximum
        public void doProgress(Integer[] values) {
            if (values[0] == 0)
                AppsBackup.prProgress.setMax(total);
            // Runs on the worker thread; publishProgress hands the values to onProgressUpdate on
            // the UI thread.
            publishProgress(values);
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            AppsBackup.prProgress.setProgress(progress[0]);
            // Read once: the task replaces the queue when it ends
            ArrayList<BackupInfo> queue = AppsBackup.processQueueBackup;
            // Progress counts finished items and doubles as the index of the next one. With three
            // queued apps, 0 names the first app, 2 names the third, and 3 reaches the completed
            // message.
            if (progress[0] < queue.size())
                AppsBackup.prProgress.setMessage("Backing up " + queue.get(progress[0]).appname);
            else
                AppsBackup.prProgress.setMessage("Backup completed.");
        }

        /**
         * Runs after cancel instead of onPostExecute. The dismiss sits in a try so a failed
         * dismiss still lets the toast and the refresh happen.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                AppsBackup.prProgress.dismiss();
            } catch (Exception e) { e.printStackTrace(); }
            Toast.makeText(getActivity(), R.string.backup_cancelled, Toast.LENGTH_SHORT).show();
            ((AppsBackup)AppsBackupFragment.this.getParentFragment()).refreshAppsList(true);
        }

        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            try {
                AppsBackup.prProgress.dismiss();
            } catch (Exception e) { e.printStackTrace(); }
            // compareTo returns 0 only for exactly "0", so any other result counts as success and
            // records the backup time.
            if (res.compareTo("0") != 0) {
                Toast.makeText(getActivity(), R.string.backup_completed, Toast.LENGTH_SHORT).show();
                AppsBackup.updateLastBackupTimeStamp(getActivity());
            } else {
                // A cancelled task ends in onCancelled, so "0" here is a failed copy
                Toast.makeText(getActivity(), R.string.backup_failed, Toast.LENGTH_SHORT).show();
            }
            ((AppsBackup)AppsBackupFragment.this.getParentFragment()).refreshAppsList(true);
        }
    }

    /**
     * Delegates to the adapter, so it works only after onCreateView has created itemsAdapter.
     */
    public ArrayList<HPInfo> getSelectedItems() {
        return itemsAdapter.getSelectedItems();
    }

    /**
     * Deletes each queued APK file on a worker thread, with the same progress, dialog and
     * cancellation flow as CreateBackup.
     */
    public class DeleteBackup extends AsyncTask<String, Integer, String> {
        int total;
        // "0" once a file could not be deleted, so completion is not reported
        String deleted = "1";
        protected String doInBackground(String... params) {
            try {
                total = AppsBackup.processQueueBackup.size();
                doProgress(new Integer[]{0});

                for (int i=0; i<AppsBackup.processQueueBackup.size(); ++i) {
                    if (isCancelled())
                        return "0";
                    File f = new File(AppsBackup.processQueueBackup.get(i).apkFilePath);
                    // A file that is already gone is skipped without error and still counts toward
                    // progress; a refused delete marks the run, but the loop carries on.
                    if (f.exists()) {
                        try {
                            if (!f.delete())
                                deleted = "0";
                        } catch (Exception e) {
                            deleted = "0";
                        }
                    }
                    doProgress(new Integer[]{i + 1});
                }
                // "1" only if every existing file was removed. For example, three files with one
                // refused delete give "0" after all three were tried.
                AppsBackup.processQueueBackup = new ArrayList<>();
                return deleted;
            } catch (Exception e) {
                /// ignored
                return "0";
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            createProgressDialog(AppsBackup.DialogType.DELETE);
            AppsBackup.prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            AppsBackup.prProgress.show();
        }

        // the first update (0) also sets the bar's maximum
        public void doProgress(Integer[] values) {
            if (values[0] == 0)
                AppsBackup.prProgress.setMax(total);
            publishProgress(values);
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            AppsBackup.prProgress.setProgress(progress[0]);
            // Read once: the task replaces the queue when it ends
            ArrayList<BackupInfo> queue = AppsBackup.processQueueBackup;
            if (progress[0] < queue.size())
                AppsBackup.prProgress.setMessage("Deleting " + queue.get(progress[0]).appname);
            else
                AppsBackup.prProgress.setMessage("Deleting APKs completed.");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                AppsBackup.prProgress.dismiss();
            } catch (Exception e) { e.printStackTrace(); }
            Toast.makeText(getActivity(), R.string.delete_cancelled, Toast.LENGTH_SHORT).show();
            ((AppsBackup)AppsBackupFragment.this.getParentFragment()).refreshAppsList(true);
        }

        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            try {
                AppsBackup.prProgress.dismiss();
            } catch (Exception e) { e.printStackTrace(); }
            // No toast appears for "0", so a partial delete shows only through the refreshed list.
            if (res.compareTo("0") != 0)
                Toast.makeText(getActivity(), R.string.delete_apks_completed, Toast.LENGTH_SHORT).show();
            ((AppsBackup)AppsBackupFragment.this.getParentFragment()).refreshAppsList(true);
        }
    }
}
