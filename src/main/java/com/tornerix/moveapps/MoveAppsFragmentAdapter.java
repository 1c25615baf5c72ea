/*
 * Creates a new MoveAppsFragment for each of the three pages, with the zero-based position as its
 * section number: 0 for Movable, 1 for On SD, 2 for Phone only.
 */
package com.tornerix.moveapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** MoveApps' three tabs, Movable, On SD and Phone only, each a MoveAppsFragment. */
class MoveAppsFragmentAdapter extends FragmentPagerAdapter {
	protected String[] TAB_TITLES = new String[] { " MOVABLE", " ON SD", " PHONE ONLY" };

	public MoveAppsFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public Fragment getItem(int position) {
		Fragment fragment = new MoveAppsFragment();
		Bundle args = new Bundle();
		// Unlike the backup adapter, the position is stored without adding one.
		args.putInt(MoveAppsFragment.ARG_SECTION_NUMBER, position);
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
