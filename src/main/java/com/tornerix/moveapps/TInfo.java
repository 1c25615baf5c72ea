/*
 * Holds one app's details as a Serializable record whose public fields start as empty strings,
 * zero or false.
 */
package com.tornerix.moveapps;

import java.io.Serializable;

public class TInfo implements Serializable{
	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	/**
	 * Left null until assigned, unlike the other fields.
	 */
	public byte[] icon;
	public boolean onSD =false;
	public boolean selected =false;
	public long codeSize = 0;
	public long installDate=0;
	public boolean ignored=false;
	public boolean movable = false;
}
