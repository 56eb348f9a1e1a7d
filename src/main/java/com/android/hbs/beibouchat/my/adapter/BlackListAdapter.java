/*
 * Backs a swipe list in which each row is wider than the screen. The left part shows the user, and
 * the right part, rightWidth pixels wide, holds the delete text. Each row is rebuilt in full on
 * every getView, with no view holder. The list must be grouped by firstLetter, because a heading
 * is shown only on the first row of its letter.
 */
package com.android.hbs.beibouchat.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.image.glide.GlideCircleTransform;
import com.android.hbs.beibouchat.my.model.BlackListInfo;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Rows of the blacklist: each blocked user under the letter of its group, and to its right the
 * button that takes it off the list.
 */
public class BlackListAdapter extends BaseAdapter {

	/**
	 * Receives the position of the row whose delete was tapped. Nothing happens if no listener is
	 * set.
	 */
	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	private final Context context;
	/**
	 * Width in pixels given to the right-hand delete area of every row.
	 */
	private final int rightWidth;
	private List<BlackListInfo> list;
	private onRightItemClickListener listener;

	public BlackListAdapter(Context context, int rightWidth) {
		this.context = context;
		this.rightWidth = rightWidth;
	}

	public void setList(List<BlackListInfo> list) {
		this.list = list;
		// Stores the caller's list itself, not a copy.
		notifyDataSetChanged();
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		this.listener = listener;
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

	/** The first row under the letter, or -1. */
	public int getPositionForSection(char section) {
		// A linear scan, so each call costs O(n), and getView calls it once per row. firstLetter
		// must be non-empty because charAt(0) is read.
		for (int i = 0; i < getCount(); i++) {
			if (list.get(i).getFirstLetter().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.bd_blacklist_item, parent, false);
		}
		// A recycled row may still be scrolled to show its delete area. Resetting it keeps a
		// swiped-open state from showing up on another user.
		convertView.scrollTo(0, 0);
		BlackListInfo info = list.get(position);
		TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
		catalog.setText(info.getFirstLetter());
		// For example, with letters A, A, B, rows 0 and 2 show their heading and row 1 hides it.
		catalog.setVisibility(position == getPositionForSection(info.getFirstLetter().charAt(0)) ? View.VISIBLE : View.GONE);
		((TextView) convertView.findViewById(R.id.blacklist_item__name_tv)).setText(info.getName());
		Glide.with(context).load(info.getAvatarUrl()).transform(new GlideCircleTransform(context, 10))
				.placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
				.into((ImageView) convertView.findViewById(R.id.blacklist_item_image_iv));
		convertView.findViewById(R.id.blacklist_item_right)
				.setLayoutParams(new LinearLayout.LayoutParams(rightWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		// position is captured as final, so the click reports the row bound here. A recycled view
		// gets a new listener each time it is bound.
		convertView.findViewById(R.id.blacklist_item_delete_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRightItemClick(v, position);
				}
			}
		});
		return convertView;
	}
}
