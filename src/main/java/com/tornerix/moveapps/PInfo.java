/*
 * Plain data holder for one installed app, read by list rows, selection and the install
 * notification; fields start empty, zero or false, with icon null.
 */
package com.tornerix.moveapps;

import android.graphics.drawable.Drawable;

/**
 * Holds information about an installed application
 */
public class PInfo {
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public boolean onSD = false;
    public boolean selected = false;
    public long codeSize =0;
    public long installDate = 0;
    public Drawable icon;
    public boolean movable = false;
    public boolean ignored = false;
    public boolean widget = false;
    public boolean onboot = false;
	public String apkFilePath = "";
	/**
	 * -1 means no earlier id; toggleSelection stores the row position instead.
	 */
	public int oldID = -1;
	public long dataRecv = 0;
	public long dataSent = 0;
}
