/*
 * Orders PInfo records alphabetically by appname, ignoring letter case.
 */
package com.tornerix.moveapps;

import java.util.Comparator;

class AppSortByNameAsc implements Comparator<PInfo> {
	 
    public int compare(PInfo o1, PInfo o2) {
    	return o1.appname.compareToIgnoreCase(o2.appname);
    }
}
