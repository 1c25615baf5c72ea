/*
 * Builds the settings screen from R.xml.preference and wires each preference to an action. The
 * three notification lists schedule alarms through HomeActivity.setAutoNotificationAlarm. The
 * other entries open the pro app, help, what's new, a store page, or the about dialog. One entry
 * advertises a randomly chosen app from two parallel arrays. setContentView is overridden to place
 * the content under a Toolbar.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class AppSettings extends PreferenceActivity {

    private Toolbar mActionBar;

    /**
     * Each name here must have matching string resources "try_<name>" and "try_<name>_info",
     * looked up at runtime in onCreate.
     */
    private String [] promotedAppsList               ={"file_explorer","sms_notifier",  "uninstall_apps", "touch_cleaner", "droid_info", "webrank_seo",                       "droid_backup"};
    /**
     * Parallel to promotedAppsList: the same index gives the package opened in the store, so both
     * arrays must keep the same order and length.
     */
    private String [] promotedAppsPackageName        ={"com.tornerix.filexplorer","com.tornerix.smsnotifier", "com.inkwired.uninstallapps","com.tornerix.touchcleaner","com.inkwired.droidinfo","com.tornerix.webrankstats","com.inkwired.droidbackup"};

    /**
     * Chosen once per onCreate and read again by the click listener, so the store page always
     * matches the title shown.
     */
    private int currentPromotedApp = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // findPreference returns null for a key not defined in this XML, so every key used below
        // must exist there.
        addPreferencesFromResource(R.xml.preference);

        // Clear Cache Auto Notification
        ListPreference notfClearCache = (ListPreference) findPreference("notfClearCache");
        // The new value is passed straight to the alarm setup, because it is not yet saved when
        // this runs; returning true then lets it be stored.
        notfClearCache.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The second argument tells the three notification preferences apart: 1 here, 2
                // for moving apps, 3 for backups.
                HomeActivity.setAutoNotificationAlarm(getApplicationContext(),1,newValue.toString());
                return true;
            }
        });

        // Move Apps Auto Notification
        ListPreference notfMoveApps = (ListPreference) findPreference("notfMoveApps");
        notfMoveApps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                HomeActivity.setAutoNotificationAlarm(getApplicationContext(),2,newValue.toString());
                return true;
            }
        });

        // Backup Apps Auto Notification
        ListPreference notfBackupApps = (ListPreference) findPreference("notfBackupApps");
        notfBackupApps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                HomeActivity.setAutoNotificationAlarm(getApplicationContext(),3,newValue.toString());
                return true;
            }
        });

        Preference appsBackupLoc = findPreference("appsBackupLoc");
        // The summary is the external storage root followed by AppsBackup.BACKUP_FOLDER, the same
        // folder name the backup code uses.
        appsBackupLoc.setSummary(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+AppsBackup.BACKUP_FOLDER);

        Preference proVersion = findPreference("proVersion");
        proVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                HomeActivity.openProApp(AppSettings.this);

                return true;
            }
        });

        Preference help = findPreference("help");
        help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The boolean is true for help and false for what's new at 467; both go through
                // the same HomeActivity.whatsNew.
                HomeActivity.whatsNew(AppSettings.this,true);

                return true;
            }
        });

        Preference whatsNew = findPreference("whatsNew");
        whatsNew.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                HomeActivity.whatsNew(AppSettings.this,false);

                return true;
            }
        });

        Preference removeAds = findPreference("removeAds");
        removeAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Same action as proVersion: both open the pro app.
                HomeActivity.openProApp(AppSettings.this);

                return true;
            }
        });

        Preference promoteApps = findPreference("promoteApps");

        // Math.random is in [0, 1), so the index is 0 to 6 for seven entries; for example 0.99 * 7
        // = 6.93 truncates to 6, never 7.
        currentPromotedApp = (int) (Math.random()*promotedAppsList.length);

        Resources res = getResources();
        // getIdentifier returns 0 when no string of that name exists in this package.
        int promotedAppTitle   = res.getIdentifier("try_"+promotedAppsList[currentPromotedApp],"string",getPackageName());
        int promotedAppSummary = res.getIdentifier("try_"+promotedAppsList[currentPromotedApp]+"_info","string",getPackageName());

        promoteApps.setTitle(promotedAppTitle);
        promoteApps.setSummary(promotedAppSummary);
        promoteApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                HomeActivity.openMarketApp(AppSettings.this, promotedAppsPackageName[currentPromotedApp]);
                return true;
            }
        });

        Preference about = findPreference("about");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                AboutDialog ad = new AboutDialog(AppSettings.this);
                ad.show();

                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean rc;
        // The toolbar's up button is handled at 543; this also finishes on android.R.id.home from
        // the options menu.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                rc = true;
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    /**
     * Every layout set on this activity, including the preference list layout the superclass sets
     * during onCreate, is inflated into content_wrapper below a Toolbar.
     */
    @Override
    public void setContentView(int layoutResID) {

        // A throwaway LinearLayout parent lets the root's layout parameters resolve, while
        // attachToRoot false keeps it detached.
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.settings_activity, new LinearLayout(this), false);

        mActionBar = (Toolbar) contentView.findViewById(R.id.toolbar);
        mActionBar.setTitle(R.string.action_settings);

        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
        // Attached directly, so the given layout becomes a child of content_wrapper.
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

        // Hands the assembled toolbar and content to the window as its whole content.
        getWindow().setContentView(contentView);
    }
}
