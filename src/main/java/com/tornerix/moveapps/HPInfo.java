/*
 * Mutable record for one installed app, with defaults of empty strings, zero, false and enabled.
 */
package com.tornerix.moveapps;

import android.graphics.drawable.Drawable;

public class HPInfo {
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;
    public boolean onSD = false;
    public boolean selected = false;
    public long codeSize = 0;
    public long installDate = 0;
    public boolean enabled = true;
    public String apkFilePath = "";
    /**
     * -1 means no earlier id, in which case toggleSelection stores the row position instead.
     */
    public int oldID = -1;
}
