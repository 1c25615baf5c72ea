/*
 * Plain record describing one app queued for backup.
 */
package com.tornerix.moveapps;

class BackupInfo {
    public String appname = "";
    public String pname = "";
    public int versionCode = 0;
    public String apkFilePath = "";
}
