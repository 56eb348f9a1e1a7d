/*
 * Shows a list of RechargeRecordInfo entries as recharge-record rows. setList stores the caller's
 * list and invalidates the view, and getCount reports its size. getView inflates a new row or
 * reuses a recycled one, keeps that row's child views in a ViewHolder tag, and fills in the date,
 * amount, name and payment platform from the entry at that position.
 */
package com.android.hbs.beibouchat.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.hbs.beibouchat.my.model.RechargeRecordInfo;
import com.android.hbs.beidouchat.im.R;

import java.util.List;

public class RechargeRecordAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Stays null until setList is called, and getCount counts null as zero rows; the adapter keeps
	 * the caller's list object itself, so any later change to that list appears after the next
	 * refresh.
	 */
	private List<RechargeRecordInfo> rrList = null;
	
	public RechargeRecordAdapter(Context context){
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		return null == rrList ? 0 : rrList.size();
	}

	@Override
	public Object getItem(int position) {
		return rrList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * notifyDataSetInvalidated tells attached views that the current data is no longer valid, so
	 * they rebuild their rows.
	 */
	public void refresh(){
		notifyDataSetInvalidated();
	}
	public void setList(List<RechargeRecordInfo> rrList){
		this.rrList = rrList;
		refresh();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means there is no recycled row, so one is inflated and its child
		// views are looked up once and stored as a ViewHolder tag; a recycled row gets that holder
		// back through getTag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.bd_recharge_record_list_item, parent,false);
			holder = new ViewHolder();
			holder.platform_iv = (ImageView)convertView.findViewById(R.id.rritem_platform_icon_iv);
			holder.date_tv = (TextView) convertView.findViewById(R.id.rritem_date_tv);
			holder.name_tv = (TextView) convertView.findViewById(R.id.rritem_name_tv);
			holder.money_tv = (TextView) convertView.findViewById(R.id.rritem_money_tv);
			holder.name_ts1 = (TextView) convertView.findViewById(R.id.rritem_name_ts1);
			holder.name_ts2 = (TextView) convertView.findViewById(R.id.rritem_name_ts2);
			holder.pay_text = (TextView) convertView.findViewById(R.id.pay_text);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		RechargeRecordInfo rri = rrList.get(position);
		if(rri != null){
			holder.date_tv.setText(rri.getTime());
			holder.money_tv.setText(rri.getMoney());
			// An empty name shows the fixed label "充值" and hides both name_ts views; any other
			// name is shown with them visible.
			if(rri.getName().equals("")){
				holder.name_tv.setText("充值");
				holder.name_ts1.setVisibility(View.GONE);
				holder.name_ts2.setVisibility(View.GONE);
			}else{
				holder.name_tv.setText(rri.getName());
				holder.name_ts1.setVisibility(View.VISIBLE);
				holder.name_ts2.setVisibility(View.VISIBLE);
			}
			
			// Platform "0" sets the WeChat icon and label and "1" sets the Alipay ones; any other
			// value leaves the icon and label the recycled row last showed.
			switch(rri.getPlatform()){
			case "0":
				holder.platform_iv.setBackgroundDrawable(mContext.getResources().getDrawable(
						R.drawable.platform_weixin_icon));
				holder.pay_text.setText("微信支付");
				break;
			case "1":
				holder.platform_iv.setBackgroundDrawable(mContext.getResources().getDrawable(
						R.drawable.platform_alipay_icon));
				holder.pay_text.setText("支付宝");
				break;
			}
		}
		return convertView;
	}

	static final class ViewHolder{
		TextView date_tv,name_tv,money_tv,name_ts1,name_ts2,pay_text;
		ImageView platform_iv;
	}
}
