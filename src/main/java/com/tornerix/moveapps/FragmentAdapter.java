/*
 * Supplies a ViewPager with four app-list tabs, each with a title from TAB_TITLES and an indicator
 * icon from ICONS at the same index. The pager asks getCount for the page total, then calls
 * getItem and getPageTitle for each position. setCount can change that total and refresh the
 * pager.
 */
package com.tornerix.moveapps;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

class FragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
	protected static final String[] TAB_TITLES = new String[] { " All         ", " Movable", " SD Card", " Phone Only" };
	private static final int[] ICONS = new int[] { R.drawable.tab_indicator_all, R.drawable.tab_indicator_movable,
			R.drawable.tab_indicator_sd, R.drawable.tab_indicator_phone };
	private int mCount = 0;

	public FragmentAdapter(FragmentManager fm) {
		super(fm);
		mCount = TAB_TITLES.length;
	}

	public Fragment getItem(int position) {

		Fragment fragment;
		// Positions 0 to 3 map to the all, movable, SD and phone fragments. The modulo only
		// matters past 3: for example, position 5 under a count of 6 takes title index 1 and falls
		// to the movable fragment.
		switch (position) {
			case 1:
				fragment = MoveAppsMovable.newInstance(TAB_TITLES[position % TAB_TITLES.length]);
				break;
			case 2:
				fragment = MoveAppsSD.newInstance(TAB_TITLES[position % TAB_TITLES.length]);
				break;
			case 3:
				fragment = MoveAppsPhone.newInstance(TAB_TITLES[position % TAB_TITLES.length]);
				break;
			case 0:
				fragment = MoveAppsAll.newInstance(TAB_TITLES[position % TAB_TITLES.length]);
				break;
			default:
				fragment = MoveAppsMovable.newInstance(TAB_TITLES[position % TAB_TITLES.length]);
				break;
		}
		return fragment;
	}

	public int getCount() {
		return mCount;
	}

	public CharSequence getPageTitle(int position) {
		return TAB_TITLES[position % TAB_TITLES.length];
	}

	public void setCount(int count) {
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getIconResId(int index) {
		return ICONS[index];
	}

}
