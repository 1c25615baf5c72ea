/*
 * Binds a list of PInfo app records to rows showing icon, name, version, install date, size and a
 * storage icon chosen by the tab. It also tracks a multi-selection by row position:
 * toggleSelection, selectView and removeSelection change it, each refreshing the list, and getView
 * highlights the selected rows.
 */
package com.tornerix.moveapps;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ItemsAdapter extends BaseAdapter {
	private ArrayList<PInfo> items;
	private Context context;
	private LayoutInflater vi;
	private MoveAppsFrag.TabType tabSelected;
	/**
	 * Keyed by row position and holding only true entries, since deselecting deletes the key, so
	 * its size is the number of selected rows.
	 */
	private SparseBooleanArray mSelectedItemsIds;

	public ItemsAdapter(Context context, int textViewResourceId, ArrayList<PInfo> items,
			MoveAppsFrag.TabType tabSelected) {
		this.items = items;
		this.context = context;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.tabSelected = tabSelected;
		mSelectedItemsIds = new SparseBooleanArray();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			view = vi.inflate(R.layout.list_view, null);
			// The row layout is shared with the RecyclerView screens, whose rows take touches and
			// have a popup button; in this ListView the list takes the taps and long presses.
			view.setClickable(false);
			view.findViewById(R.id.options).setVisibility(View.GONE);
		}
		if (position < items.size()) {
			PInfo item = items.get(position);
			// Changes the application's Icon -- item.icon
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageDrawable(item.icon);

			// Changes the Application's Name -- item.appname
			TextView appName = (TextView) view.findViewById(R.id.appName);
			appName.setText(item.appname);
			appName.setTextColor(context.getResources().getColor(R.color.normal));

			// Changes the Application's Version Name -- item.versionName
			TextView version = (TextView) view.findViewById(R.id.version);
			if (item.versionName != null) {
				// Names over 13 characters keep the first 10 plus an ellipsis, so 1.2.3-beta-build
				// becomes Ver: 1.2.3-beta..., while names of 11 to 13 characters are shown whole.
				if (item.versionName.length() > 13) {
					version.setText("Ver: " + item.versionName.substring(0, 10) + "...");
				} else
					version.setText("Ver: " + item.versionName);
			} else
				version.setText("Ver: ");

			// Changes the Application's Install Date -- item.installDate
			TextView date = (TextView) view.findViewById(R.id.date);
			// installDate is read as milliseconds since the epoch and printed as month/day/year.
			Date d = new Date(item.installDate);
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			date.setText(sdf.format(d));

			// Changes the Application's Size -- item.codeSize
			TextView size = (TextView) view.findViewById(R.id.size);
			size.setText(MoveAppsFrag.sizeToStr(item.codeSize));

			// Shows the storage location icon for the current tab
			ImageView appSD = (ImageView) view.findViewById(R.id.appSD);
			// On the all tab the row shows an SD icon, a phone-to-SD icon for movable apps, or a
			// phone icon. Movable apps that start at boot or have a widget also get the warning
			// colour when showMoveWarning is at least 1.
			if (tabSelected == MoveAppsFrag.TabType.ALL) {
				appSD.setVisibility(View.VISIBLE);
				if (item.onSD)
					appSD.setBackgroundResource(R.drawable.sd);
				else if (item.movable) {
					appSD.setBackgroundResource(R.drawable.mobiletosd);
					if ((item.onboot || item.widget) && (MoveAppsFrag.showMoveWarning >= 1))
						appName.setTextColor(context.getResources().getColor(R.color.warning));
				} else
					appSD.setBackgroundResource(R.drawable.mobile);
			} else if (tabSelected == MoveAppsFrag.TabType.MOVABLE) {
				// On the movable tab the icon appears only for ignored apps.
				if (item.ignored) {
					appSD.setVisibility(View.VISIBLE);
					appSD.setBackgroundResource(R.drawable.ignored);
				} else
					appSD.setVisibility(View.GONE);
				if ((item.onboot || item.widget) && (MoveAppsFrag.showMoveWarning >= 1))
					appName.setTextColor(context.getResources().getColor(R.color.warning));
			} else
				appSD.setVisibility(View.GONE);
			// Selected rows get a translucent highlight and others are reset to transparent, which
			// matters because recycled rows may carry an earlier highlight.
			view.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4 : Color.TRANSPARENT);
		}
		return view;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return items == null ? 0 : this.items.size();
	}

	@Override
	public PInfo getItem(int i) {
		return items.get(i);
	}

	/**
	 * Selections are kept by position, so after a new list is set they point at whatever rows now
	 * sit there.
	 */
	public void itemsChanged(ArrayList<PInfo> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	public void toggleSelection(int position) {
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void removeSelection() {
		// A new array is created, so one obtained earlier from getSelectedIds keeps the old
		// selections.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		// Returns the field itself, so later selection changes show through it until
		// removeSelection replaces it.
		return mSelectedItemsIds;
	}

}
