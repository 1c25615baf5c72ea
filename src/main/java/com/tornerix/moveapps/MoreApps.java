/*
 * Fetches a list of other apps as a JSON array from a remote catalog, queried with this app's
 * package name, and shows it in a ListView. LoadMoreApps runs the download off the main thread,
 * then replaces moreApps and hands it to ItemsAdapter. The reload button starts the same task
 * again. Each visible row starts an ImageLoadTask for its icon URL, and tapping a row opens that
 * app's store listing through HomeActivity.
 */
package com.tornerix.moveapps;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreApps extends BaseActivity {

    ListView appList;

    public ProgressBar progressBar;

    public ProgressDialog progressDialog;

    ArrayList<AppInfo> moreApps = new ArrayList<AppInfo>();

    public ItemsAdapter itemsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content view is set, so this comes ahead
        // of super.onCreate.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setTitle(R.string.more_apps);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        appList = (ListView) findViewById(R.id.appList);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores clicks on positions past the adapter's current size.
                if (itemsAdapter.getCount() > position) {
                    HomeActivity.openMarketApp(MoreApps.this, itemsAdapter.getItem(position).pname);
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        itemsAdapter = new ItemsAdapter(this, R.layout.more_apps_item, moreApps);
        appList.setAdapter(itemsAdapter);

        // An AsyncTask instance runs only once, so the first load and every reload each build a
        // new LoadMoreApps.
        new LoadMoreApps().execute();

        Button reload = (Button) findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadMoreApps().execute();
            }
        });

        // Forces AsyncTask to load here on the main thread, and any failure is ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.more_apps;
    }

    protected void onResume() {
        super.onResume();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * On message 1, rebinds the adapter to the current moreApps list and hides the spinner, the
     * same steps as LoadMoreApps.onPostExecute.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    itemsAdapter.itemsChanged(moreApps);

                    progressBar.setVisibility(View.GONE);

                    break;
            }
        }
    };

    public class ItemsAdapter extends BaseAdapter {

        ArrayList<AppInfo> items;

        private LayoutInflater vi;

        public ItemsAdapter(Context context, int textViewResourceId,
                            ArrayList<AppInfo> items) {
            this.items = items;

            // The inflater comes from the activity's own system service.
            vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = vi.inflate(R.layout.more_apps_item, null);
            }
            // Leaves the row unfilled when the position is past the list.
            if (position < items.size()) {
                final AppInfo item = items.get(position);

                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                // Resets to the placeholder first so a recycled row never flashes the previous
                // app's icon while the new one downloads.
                icon.setImageResource(R.drawable.app_default);
                // A recycled row shows only the icon of the app it holds now
                icon.setTag(item.icon);

                if (item.icon != null) {
                    // From Honeycomb on, plain execute runs tasks one at a time, so icons use the
                    // thread pool to download in parallel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new ImageLoadTask(item.icon, icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new ImageLoadTask(item.icon, icon).execute();
                    }
                }

                TextView appName = (TextView) view.findViewById(R.id.appName);
                appName.setText(item.appname);

                TextView appDetail = (TextView) view.findViewById(R.id.appDetail);
                appDetail.setText(item.appDetail);
            }
            return view;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AppInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as one.
            return position;
        }

        /**
         * Swaps the list by reference and redraws the visible rows.
         */
        public void itemsChanged(ArrayList<AppInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

    }

    /**
     * Downloads one bitmap off the main thread and puts it into the row's ImageView if that row
     * still wants it.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;
        private ImageView imageView;

        public ImageLoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Any network or decode failure is printed and yields null, which onPostExecute skips,
            // so the placeholder stays.
            try {
                URL imageUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) imageUrl
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

                return myBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Example: a row bound to app A scrolls away and is rebound to app B, so its tag
            // becomes B's URL. A's bitmap arriving later fails this check and is dropped.
            if (result != null && url.equals(imageView.getTag())) {
                imageView.setImageBitmap(result);
            }
        }
    }

    public class AppInfo {
        public String appname = "";
        public String pname = "";
        public String appDetail = "";
        public String icon = "";
    }

    class LoadMoreApps extends AsyncTask<String, String, ArrayList<AppInfo>> {

        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(String... args) {
            String url = "http://www.catalog-host.example/apps/android_apps_list.php?pname=" + getApplicationContext().getPackageName();

            JSONParser jParser = new JSONParser();

            JSONArray json = jParser.getJSONFromUrl(url);

            ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

            if (json != null) {
                // Each object must have all four string keys. If one is missing, JSONException
                // skips just that entry and the others are still added. A null array yields an
                // empty list.
                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject c = json.getJSONObject(i);

                        AppInfo ai = new AppInfo();

                        ai.appname = c.getString("appname");
                        ai.icon = c.getString("icon");
                        ai.pname = c.getString("pname");
                        ai.appDetail = c.getString("appDetail");
                        apps.add(ai);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return apps;
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> apps) {
            // Replaces the shared list with the fresh result, which can be empty.
            moreApps = apps;
            // With an empty result, the list is hidden and the no_connection view is shown
            // instead.
            appList.setEmptyView(findViewById(R.id.no_connection));
            itemsAdapter.itemsChanged(moreApps);

            progressBar.setVisibility(View.GONE);
        }
    }
}
