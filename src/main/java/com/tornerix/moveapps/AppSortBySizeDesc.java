/*
 * Orders PInfo records by codeSize, largest first.
 */
package com.tornerix.moveapps;

import java.util.Comparator;

class AppSortBySizeDesc implements Comparator<PInfo> {
 
    public int compare(PInfo o1, PInfo o2) {
    	// The operands are swapped relative to the ascending size comparator.
    	return o2.codeSize < o1.codeSize ? -1 : (o2.codeSize == o1.codeSize ? 0 : 1);
    }
}
