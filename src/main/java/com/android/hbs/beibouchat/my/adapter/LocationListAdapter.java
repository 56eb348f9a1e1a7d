/*
 * One adapter serves every level: setList swaps in the next level's names and the whole list
 * redraws. Each row shows a single name in spinner_item_tv. Rows are recycled, but the text view
 * is looked up again on every bind. An unset list shows no rows.
 */
package com.android.hbs.beibouchat.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.hbs.beidouchat.im.R;

import java.util.List;

/**
 * Rows of the area lists: countries, then a country's provinces, then a province's cities.
 */
public class LocationListAdapter extends BaseAdapter {

	private final Context context;
	private List<String> list;

	public LocationListAdapter(Context context) {
		this.context = context;
	}

	public void setList(List<String> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem returns the same string shown in the row, so a click handler can read back the
		// picked name.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.bd_location_list_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.spinner_item_tv)).setText(list.get(position));
		return convertView;
	}
}
