/*
 * Binds each IMConversation to a history row. The friend's nick and round avatar come from
 * FriendsListManager by the conversation's user name; the badge, preview, time and failure mark
 * come from the conversation and its last message. Row views are reused across positions, so every
 * field and listener is set again on each pass.
 */
package com.android.hbs.beibouchat.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.image.glide.GlideCircleTransform;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.android.hbs.beibouchat.utils.DataUtil;
import com.android.hbs.beibouchat.utils.DateUtils;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Date;
import java.util.List;

/**
 * Rows of the conversation list: the friend, the last message, its time and the unread count,
 * with a delete button to the right of each row.
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<IMConversation> {

	/**
	 * Gets the tapped right-part view and the position its row was bound with.
	 */
	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	/**
	 * Passed straight to LayoutParams, so it is a width in pixels, the same for every row.
	 */
	private final int rightWidth;
	/**
	 * Null until set; while null, taps on the right part do nothing.
	 */
	private onRightItemClickListener listener;

	public ChatAllHistoryAdapter(Context context, int resource, List<IMConversation> objects, int rightWidth) {
		super(context, resource, objects);
		this.rightWidth = rightWidth;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.im_row_chat_history, parent, false);
		}
		// A recycled view keeps the scroll offset of its last position; resetting it keeps that
		// offset off this row.
		convertView.scrollTo(0, 0);
		View right = convertView.findViewById(R.id.item_right);
		// Set on every bind so each right part has the same width and fills the row's height.
		right.setLayoutParams(new LinearLayout.LayoutParams(rightWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		// Replaced on every bind so the captured position is always the one this view now shows.
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRightItemClick(v, position);
				}
			}
		});
		IMConversation conversation = getItem(position);
		IMUser user = FriendsListManager.getInstance().getUser(conversation.getUserName());
		((TextView) convertView.findViewById(R.id.name)).setText(user.getToNick());
		Glide.with(getContext()).load(user.getAvatar())
				.override(DataUtil.dp2px(50, getContext()), DataUtil.dp2px(50, getContext()))
				.transform(new GlideCircleTransform(getContext(), 10)).diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
				.into((ImageView) convertView.findViewById(R.id.avatar));

		TextView unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
		int count = conversation.getUnreadMsgCount();
		unread.setText(String.valueOf(count));
		// A count of 0 hides the badge; INVISIBLE rather than GONE keeps its space, so the row
		// does not shift as messages are read.
		unread.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);

		IMMessage last = conversation.getLastMessage();
		String text;
		switch (last.getType()) {
		case IMAGE:
			text = getContext().getString(R.string.picture);
			break;
		case VOICE:
			text = getContext().getString(R.string.voice);
			break;
		// TXT lands here; the cast holds because getBody parses every type but IMAGE and VOICE as
		// TextMessageBody.
		default:
			text = ((TextMessageBody) last.getBody()).getMessage();
			break;
		}
		((TextView) convertView.findViewById(R.id.message)).setText(text);
		((TextView) convertView.findViewById(R.id.time)).setText(DateUtils.getTimeTypeString(new Date(last.getMsgTime())));
		// Only a sent message whose status text is exactly FAIL shows the mark; received messages
		// never do.
		boolean failed = last.getDirect() == IMMessage.Direct.SEND
				&& IMMessage.Status.FAIL.toString().equals(last.getStatus());
		convertView.findViewById(R.id.msg_state).setVisibility(failed ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
