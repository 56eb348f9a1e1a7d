/*
 * Rows are laid out for a horizontal swipe. The card part fills the row width, and the delete area
 * gets mRightWidth pixels beside it, so it stays out of view until the row is swiped. Both widths
 * are set again on every bind, so a recycled row always has the same layout. A tap anywhere in the
 * right area reports the row's position to the listener.
 */
package com.android.hbs.beibouchat.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.model.BdCardInfo;
import com.android.hbs.beidouchat.im.R;

import java.util.List;

/**
 * The BeiDou card list: each row is the card (remark, number, a mark on the current one) with a delete
 * menu on its right for CustomSwipeListView.
 */
public class MyCardAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Pixel width of the delete area, the same for every row.
	 */
	private int mRightWidth;
	private List<BdCardInfo> cardList = null;
	private onRightItemClickListener mListener = null;

	public MyCardAdapter(Context context, int rightWidth) {
		this.mContext = context;
		this.mRightWidth = rightWidth;
	}

	public void setList(List<BdCardInfo> cardList) {
		this.cardList = cardList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return null == cardList ? 0 : cardList.size();
	}

	@Override
	public Object getItem(int position) {
		return cardList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.bd_my_card_item, parent, false);
			holder = new ViewHolder();
			holder.item_left = convertView.findViewById(R.id.item_card_rl);
			holder.item_right = convertView.findViewById(R.id.collect_item_right);
			holder.name_tv = (TextView) convertView.findViewById(R.id.item_card_name);
			holder.number_tv = (TextView) convertView.findViewById(R.id.item_card_number);
			holder.use_tv = (TextView) convertView.findViewById(R.id.item_card_use);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.item_left.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		holder.item_right.setLayoutParams(new LinearLayout.LayoutParams(mRightWidth,
				LinearLayout.LayoutParams.MATCH_PARENT));
		BdCardInfo card = cardList.get(position);
		holder.name_tv.setText(card.getRemark());
		holder.number_tv.setText(card.getNumber());
		// Only the exact string "1" marks the current card. null or any other value hides the
		// mark, because equals is called on the literal.
		holder.use_tv.setVisibility("1".equals(card.getIsCurrent()) ? View.VISIBLE : View.GONE);
		holder.item_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// position is the one bound here. With a null listener the tap does nothing.
					mListener.onRightItemClick(v, position);
				}
			}
		});
		return convertView;
	}

	static final class ViewHolder {
		View item_left, item_right;
		TextView name_tv, number_tv, use_tv;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}
}
