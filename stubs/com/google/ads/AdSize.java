// Stand-in for the old AdMob SDK's banner sizes (not served).
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
