/*
 * Orders PInfo records by install date, newest first.
 */
package com.tornerix.moveapps;

import java.util.Comparator;
import java.util.Date;

class AppSortByDateDesc implements Comparator<PInfo> {
 
    public int compare(PInfo o1, PInfo o2) {
    	Date d1=new Date(o1.installDate);
    	Date d2=new Date(o2.installDate);
		// Swapping the operands reverses the ascending order.
		return d2.compareTo(d1);
	            
    }
}
