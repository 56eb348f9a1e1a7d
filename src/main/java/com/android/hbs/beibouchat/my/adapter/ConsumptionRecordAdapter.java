/*
 * Feeds a ListView with spending records. setList swaps in the caller's list, and each row shows
 * the record's month, date, number and money as text, unchanged. Recycled rows keep their four
 * text views in a ViewHolder stored as the view's tag, so the lookups happen only when a row is
 * first inflated. An unset list counts as empty.
 */
package com.android.hbs.beibouchat.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.hbs.beibouchat.my.model.ConsumptionRecordInfo;
import com.android.hbs.beidouchat.im.R;

import java.util.List;

public class ConsumptionRecordAdapter extends BaseAdapter {

	private Context mContext;
	private List<ConsumptionRecordInfo> crList = null;

	public ConsumptionRecordAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return null == crList ? 0 : crList.size();
	}

	@Override
	public Object getItem(int position) {
		return crList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setList(List<ConsumptionRecordInfo> crList) {
		this.crList = crList;
		// Uses notifyDataSetInvalidated rather than notifyDataSetChanged, which tells the ListView
		// that the old data is no longer valid, not merely updated.
		notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.bd_consumption_record_list_item, parent, false);
			holder = new ViewHolder();
			holder.month_tv = (TextView) convertView.findViewById(R.id.critem_month_tv);
			holder.date_tv = (TextView) convertView.findViewById(R.id.critem_date_tv);
			holder.number_tv = (TextView) convertView.findViewById(R.id.critem_number_tv);
			holder.money_tv = (TextView) convertView.findViewById(R.id.critem_consumption_money_tv);
			convertView.setTag(holder);
		} else {
			// The tag is always a ViewHolder, because only this method inflates rows and it tags
			// every one.
			holder = (ViewHolder) convertView.getTag();
		}
		ConsumptionRecordInfo cri = crList.get(position);
		holder.month_tv.setText(cri.getMonth());
		holder.date_tv.setText(cri.getDate());
		holder.number_tv.setText(cri.getNumber());
		holder.money_tv.setText(cri.getMoney());
		return convertView;
	}

	static final class ViewHolder {
		TextView month_tv, date_tv, number_tv, money_tv;
	}
}
