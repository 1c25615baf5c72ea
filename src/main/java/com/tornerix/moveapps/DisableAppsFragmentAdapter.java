/*
 * Creates a fresh DisableAppsFragment for each page, passing the zero-based position as its
 * section number, so position 0 carries 0 and position 1 carries 1.
 */
package com.tornerix.moveapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** DisableApps' two tabs, ENABLED and DISABLED, each a DisableAppsFragment. */
class DisableAppsFragmentAdapter extends FragmentPagerAdapter {
	/**
	 * Titles begin with a space, and the page count is the length of this array.
	 */
	protected String[] TAB_TITLES = new String[] { " ENABLED", " DISABLED" };

	public DisableAppsFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * FragmentPagerAdapter calls this only when no fragment is yet tagged for that position, so
	 * each page is built once per manager.
	 */
	public Fragment getItem(int position) {
		Fragment fragment = DisableAppsFragment.newInstance(null);
		Bundle args = new Bundle();
		args.putInt(DisableAppsFragment.ARG_SECTION_NUMBER, position);
		fragment.setArguments(args);
		return fragment;
	}

	public int getCount() {
		return TAB_TITLES.length;
	}

	public CharSequence getPageTitle(int position) {
		return TAB_TITLES[position];
	}
}
