/*
 * Orders PInfo records by appname in reverse alphabetical order, ignoring case.
 */
package com.tornerix.moveapps;

import java.util.Comparator;

class AppSortByNameDesc implements Comparator<PInfo> {
 
    public int compare(PInfo o1, PInfo o2) {
    	return o2.appname.compareToIgnoreCase(o1.appname);
    }
}
