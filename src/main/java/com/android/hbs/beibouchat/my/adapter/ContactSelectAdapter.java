/*
 * Binds IMUser friends to the rows of a pick list, keeping each row's letter, avatar and name
 * views in a ViewHolder tag. A letter heading appears on the row that getPositionForSection finds
 * first for that user's header, so the list must already be grouped by header. Names come from
 * getToNick, and avatars are loaded through Glide as circles.
 */
package com.android.hbs.beibouchat.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.image.glide.GlideCircleTransform;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The friends to pick from, under a letter heading where each letter starts.
 */
public class ContactSelectAdapter extends BaseAdapter {

	private Context mContext;
	private List<IMUser> contactList = null;

	public ContactSelectAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return contactList == null ? 0 : contactList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setList(List<IMUser> contactList) {
		this.contactList = contactList;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.bd_contact_select_item, parent, false);
			holder = new ViewHolder();
			holder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.contacts_item_image_iv);
			holder.name_tv = (TextView) convertView.findViewById(R.id.contacts_item_name_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		IMUser user = contactList.get(position);
		// Each bind scans the list from the start, so binding costs O(n) per row. header must be
		// non-empty because charAt(0) is read.
		if (position == getPositionForSection(user.getHeader().charAt(0))) {
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setText(user.getHeader());
		} else {
			holder.tvLetter.setVisibility(View.GONE);
		}
		holder.name_tv.setText(user.getToNick());
		// The avatar load is skipped when the address is null or empty.
		if (user.getAvatar() != null && !user.getAvatar().equals("")) {
			Glide.with(mContext).load(user.getAvatar()).transform(new GlideCircleTransform(mContext, 10)).into(holder.head_iv);
		}
		return convertView;
	}

	/**
	 * The first position whose header is this letter, or -1.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			// Compares the upper-cased first character with the int section. For example, header
			// "b" matches section 'B', which is 66.
			if (contactList.get(i).getHeader().toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	static final class ViewHolder {
		TextView tvLetter, name_tv;
		ImageView head_iv;
	}
}
