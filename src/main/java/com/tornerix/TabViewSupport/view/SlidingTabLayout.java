/*
 * Builds one bold, centred TextView per adapter page inside a LinearLayout that fills the scroll
 * view. setViewPager reads the adapter's count and titles once, so it needs a pager that already
 * has its adapter, and later adapter changes do not rebuild the tabs. selectTab marks the selected
 * tab, dims the others and scrolls to the selected one. It runs once at setup and again from the
 * pager's page-selected callback.
 */
package com.tornerix.TabViewSupport.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a ViewPager's page titles as tabs: a tap selects the page, the selected tab follows the
 * pager, and page changes are forwarded to the listener given to setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private final LinearLayout tabStrip;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to the view's width when the tabs are narrower, so the weight-1 tabs
		// fill it instead of bunching at the left.
		setFillViewport(true);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setViewPager(ViewPager pager) {
		// Clearing first lets setViewPager be called again without duplicating tabs; a null pager
		// leaves an empty strip.
		tabStrip.removeAllViews();
		viewPager = pager;
		if (pager == null) {
			return;
		}
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				if (pageChangeListener != null) {
					pageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			// 12 dp converted to pixels; at density 2.0 this is 24 px on every side.
			int padding = (int) (12 * density);
			tab.setPadding(padding, padding, padding, padding);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the field rather than the parameter, so a tap drives whichever pager
					// was set last.
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the strip, e.g. three tabs
			// each take a third.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		selectTab(pager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			TextView tab = (TextView) tabStrip.getChildAt(i);
			tab.setSelected(i == position);
			// The selected tab is fully opaque white, and the others use alpha 170 of 255, about
			// two thirds.
			tab.setTextColor(i == position ? Color.WHITE : Color.argb(170, 255, 255, 255));
		}
		// getChildAt returns null for a position with no tab, e.g. an empty adapter at position 0,
		// and then nothing scrolls.
		View selected = tabStrip.getChildAt(position);
		if (selected != null) {
			smoothScrollTo(selected.getLeft(), 0);
		}
	}
}
