package com.tornerix.moveapps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The drawer's rows: a title and an icon each. Rows past the icons, or whose icon is no drawable
 * resource, show none; one row is a section header (HomeActivity's 6, the older MainActivity's 3);
 * the row at HomeActivity.currItem, or the list's checked row in MainActivity, shows as selected.
 */
public class MenuListAdapter extends BaseAdapter {
	private final int headerRow;
	private final Context context;
	private final String[] titles;
	private final int[] icons;

	public MenuListAdapter(Context context, String[] titles, int[] icons) {
		this.context = context;
		this.titles = titles;
		this.icons = icons;
		this.headerRow = context instanceof MainActivity ? 3 : 6;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != headerRow;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);
		}
		TextView title = (TextView) view.findViewById(R.id.title);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		title.setText(titles[position]);

		// Resource ids carry a package byte; plain numbers such as 6..10 are no drawable.
		if (position < icons.length && (icons[position] >>> 24) != 0) {
			icon.setImageResource(icons[position]);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setImageDrawable(null);
			icon.setVisibility(View.GONE);
		}

		boolean header = position == headerRow;
		title.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
		title.setTextColor(header ? Color.GRAY : Color.rgb(33, 33, 33));
		int selected = context instanceof HomeActivity ? HomeActivity.currItem : ((ListView) parent).getCheckedItemPosition();
		view.setBackgroundColor(position == selected ? Color.rgb(187, 222, 251) : Color.TRANSPARENT);
		return view;
	}
}
