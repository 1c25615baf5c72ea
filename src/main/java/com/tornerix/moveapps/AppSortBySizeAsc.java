/*
 * Orders PInfo records by codeSize, smallest first.
 */
package com.tornerix.moveapps;

import java.util.Comparator;

class AppSortBySizeAsc implements Comparator<PInfo> {
	 
    public int compare(PInfo o1, PInfo o2) {
    	// Returns -1, 0 or 1 without subtracting the long sizes.
    	return o1.codeSize < o2.codeSize ? -1 : (o1.codeSize == o2.codeSize ? 0 : 1);
    }
}
