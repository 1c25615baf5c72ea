/*
 * Builds a two-page pager of DisableBloatware sections, enabled and disabled, whose titles can be
 * renamed at runtime.
 */
package com.tornerix.moveapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class FragmentAdapterHideApps extends FragmentPagerAdapter {
	protected String[] TAB_TITLES = new String[] { " ENABLED", " DISABLED" };
	private int mCount = 0;

	public FragmentAdapterHideApps(FragmentManager fm) {
		super(fm);
		mCount = TAB_TITLES.length;
	}

	public Fragment getItem(int position) {

		// Every page is the same fragment type, and its argument bundle is replaced with a
		// one-based section number, so position 0 becomes section 1.
		Fragment fragment = DisableBloatware.FragmentSection.newInstance(null);
		Bundle args = new Bundle();
		args.putInt(DisableBloatware.FragmentSection.ARG_SECTION_NUMBER, position + 1);
		fragment.setArguments(args);
		return fragment;
	}

	public int getCount() {
		return mCount;
	}

	public CharSequence getPageTitle(int position) {
		return TAB_TITLES[position % TAB_TITLES.length];
	}

	/**
	 * Index must be 0 or 1, and the pager is refreshed so the tab titles redraw.
	 */
	public void setPageTitle(String name, int index) {
		TAB_TITLES[index] = name;
		this.notifyDataSetChanged();
	}

	public void setCount(int count) {
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

}
