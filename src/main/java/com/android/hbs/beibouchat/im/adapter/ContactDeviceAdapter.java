/*
 * Shows IMUser rows with a letter header on the first row of each group, an avatar, an offline
 * mark and a right part with two buttons. Two lists are kept: all, the list last given to setList,
 * and list, the rows on screen, which is the same object until a filter publishes its own. Counts,
 * items and rows read list, while filtering always searches all, so each search starts from the
 * whole list.
 */
package com.android.hbs.beibouchat.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.image.glide.GlideCircleTransform;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.manager.WhetherFriendsOnline;
import com.android.hbs.beibouchat.utils.DataUtil;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the contacts tab: each friend under the letter of its group, whether it is online, and
 * to its right the blacklist and delete buttons. The search box filters the rows by name.
 */
public class ContactDeviceAdapter extends BaseAdapter implements Filterable {

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	private final Context context;
	private final int rightWidth;
	/**
	 * The caller's list itself, not a copy, so its later changes show after the next
	 * notifyDataSetChanged.
	 */
	private List<IMUser> all = new ArrayList<IMUser>();
	/**
	 * Shares all until a filter publishes a list of its own.
	 */
	private List<IMUser> list = all;
	private onRightItemClickListener listener;

	public ContactDeviceAdapter(Context context, int rightWidth) {
		this.context = context;
		this.rightWidth = rightWidth;
	}

	/**
	 * Also drops any filter result, since list is set back to the new full list.
	 */
	public void setList(List<IMUser> list) {
		this.all = list;
		this.list = list;
		notifyDataSetChanged();
	}

	/** The rows taken out of the whole list leave the filtered one too. */
	@Override
	public void notifyDataSetChanged() {
		// retainAll compares by equals; when list and all are the same object nothing is removed.
		list.retainAll(all);
		super.notifyDataSetChanged();
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position stands as the id, so ids shift whenever filtering or the list changes.
		return position;
	}

	/** The first row under the letter, or -1. */
	public int getPositionForSection(char section) {
		// Scans from the top, so with rows grouped by header the first match is the group's first
		// row; headers A, A, B and section B give 2.
		for (int i = 0; i < list.size(); i++) {
			String header = list.get(i).getHeader();
			if (header != null && header.length() > 0 && header.charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.im_fragment_contact_list_item, parent, false);
		}
		convertView.scrollTo(0, 0);
		IMUser user = list.get(position);
		String header = user.getHeader();
		TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
		catalog.setText(header);
		// Shown on row 0 and on any row whose header differs from the row above; a null header
		// hides it. Headers A, A, B show it at 0 and 2.
		catalog.setVisibility(header != null
				&& (position == 0 || !header.equals(list.get(position - 1).getHeader())) ? View.VISIBLE : View.GONE);
		((TextView) convertView.findViewById(R.id.contact_item__name_tv)).setText(user.getToNick());
		Glide.with(context).load(user.getAvatar())
				.override(DataUtil.dp2px(40, context), DataUtil.dp2px(40, context))
				.transform(new GlideCircleTransform(context, 10)).diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
				.into((ImageView) convertView.findViewById(R.id.contact_item_image_iv));

		// the phone contacts entry and the assistant are no friends to go offline, delete or block
		boolean friend = !user.getUsername().equals("phone_contacts") && !user.getUsername().equals("1#bdxx");
		convertView.findViewById(R.id.the_user_does_not_online).setVisibility(
				friend && !WhetherFriendsOnline.getInstance().getFriendsStatus(user.getUsername(), context)
						? View.VISIBLE : View.GONE);
		View right = convertView.findViewById(R.id.contact_item_right);
		// Width 0 for the two non-friend entries leaves their buttons no room.
		right.setLayoutParams(new LinearLayout.LayoutParams(friend ? rightWidth : 0, LinearLayout.LayoutParams.MATCH_PARENT));
		// One listener serves both buttons; the callee tells them apart by the view it gets.
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRightItemClick(v, position);
				}
			}
		};
		convertView.findViewById(R.id.contact_item_blacklist_tv).setOnClickListener(click);
		convertView.findViewById(R.id.contact_item_delete_tv).setOnClickListener(click);
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<IMUser> found = new ArrayList<IMUser>();
				for (IMUser user : all) {
					String name = user.getToNick();
					// contains is case-sensitive and an empty constraint matches every user with a
					// nick; a null nick never matches.
					if (name != null && name.contains(constraint)) {
						found.add(user);
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// From here list is a separate object from all until setList joins them again.
				list = (List<IMUser>) results.values;
				// The overridden method then trims list to users still in all.
				notifyDataSetChanged();
			}
		};
	}
}
