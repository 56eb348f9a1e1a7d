package com.android.hbs.beibouchat.im.activity.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.activity.ShowBigImage;
import com.android.hbs.beibouchat.im.beidou.BeiDouManager;
import com.android.hbs.beibouchat.im.callback.CallBackSendUpdata;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.model.ImageMessageBody;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.im.model.VoiceMessageBody;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.MorePopWindow;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.DateUtils;
import com.android.hbs.beibouchat.utils.MessageUtil;
import com.android.hbs.beibouchat.utils.SendMessage;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.Date;

import org.briverel.callbacnk.IMCallBackObj;
import org.briverel.entity.CBData;

/**
 * The chat with one friend: the conversation's messages and a text input. A text goes over IM,
 * or to the BeiDou terminal while that is the link.
 */
public class ChatActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator,
		MorePopWindow.MorePopWindowOnClickListener, HttpListener<String> {

	private String toChatUsername;
	private IMConversation conversation;
	private EditText input;
	private MessageAdapter adapter;
	private ListView listView;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (toChatUsername.equals(intent.getStringExtra("PARANETER"))) {
				conversation.resetUnreadMsgCount();
				refresh();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_activity_chat);
		toChatUsername = getIntent().getStringExtra("userId");
		((HbsHeader) findViewById(R.id.head_title_bar)).create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));
		conversation = ConversationManager.getInstance().getConversation(toChatUsername);
		conversation.resetUnreadMsgCount();
		input = (EditText) findViewById(R.id.et_sendmessage);
		listView = (ListView) findViewById(R.id.list);
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setSelection(adapter.getCount() - 1);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText(input.getText().toString());
			}
		});
		registerReceiver(receiver, new IntentFilter("com.android.hbs.beidouchat.action.MESSAGE_NOTIFY"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void refresh() {
		adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount() - 1);
	}

	/** Adds the text to the conversation and sends it, as MessageUtil.addFriendSendText does. */
	private void sendText(String content) {
		if (content.length() == 0) {
			return;
		}
		final IMMessage message = IMMessage.createSendMessage(IMMessage.Type.TXT);
		message.setIsBeidou(Global.getInstance().getIsBeiDouLogin());
		message.addBody(new TextMessageBody(content));
		message.setReceipt(toChatUsername);
		message.setUserName(Global.getInstance().getUserInfo().getId());
		message.setMsgTime(DateUtils.getDateLong());
		conversation.addMessage(message);
		message.setStatus(IMMessage.Status.INPROGRESS.toString());
		input.setText("");
		refresh();
		if (Global.getInstance().getIsBeiDouLogin()) {
			BeiDouManager.getInstance().sendBeiDouText(message, new BeiDouManager.BeiDouRXACK() {
				@Override
				public void oKBeiDouRXACK(String data) {
					sent(message, true, data);
				}

				@Override
				public void erroBeiDouRXACK(String data) {
					sent(message, false, data);
				}
			});
		} else {
			CallBackSendUpdata.getInstance().sendMessage(message);
			SendMessage.getInstance().Send(message, content, toChatUsername, new IMCallBackObj() {
				@Override
				public void callBackData(CBData objData) {
					sent(message, objData.isStatus(), null);
				}
			});
		}
	}

	/** Called on the link's thread: stores the outcome, and shows it with the terminal's answer. */
	private void sent(final IMMessage message, boolean ok, final String answer) {
		message.setStatus((ok ? IMMessage.Status.SUCCESS : IMMessage.Status.FAIL).toString());
		conversation.updataIMMessage(message);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (answer != null && answer.length() > 0) {
					ToastUtil.show(ChatActivity.this, answer, ToastUtil.LENGTH_LONG);
				}
				refresh();
			}
		});
	}

	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552 | HbsHeader.RIGHT_IMGAE;
		obj.mTitle = getIntent().getStringExtra("userName");
		obj.mRightDrawable = getResources().getDrawable(R.drawable.bd_more_btn);
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
	}

	@Override
	public boolean OnChildClick(View v) {
		if ((Integer) v.getTag() == 0) {
			finish();
		} else if ((Integer) v.getTag() == 3) {
			// "0" marks a chat opened with someone who is not a friend yet
			String isFriend = getIntent().getStringExtra("isFriend");
			new MorePopWindow(this, isFriend == null ? "1" : isFriend).showPopupWindow(v, this);
		}
		return false;
	}

	/** The chat's menu: clear the record, blacklist, report, or add the stranger as a friend. */
	@Override
	public void PopWindowOnClickListener(int id) {
		switch (id) {
		case R.id.Empty_the_chat_record:
			ConversationManager.getInstance().deleteConversation(toChatUsername, false, true);
			refresh();
			break;
		case R.id.addblacklist:
			if (getIntent().getBooleanExtra("isAssistant", false)) {
				ToastUtil.show(this, getString(R.string.systemID_cannot_join_blacklist), ToastUtil.LENGTH_LONG);
			} else {
				request("blackName", "id", 1);
			}
			break;
		case R.id.report:
			Intent intent = new Intent(this, ReportActivity.class);
			intent.putExtra("userId", toChatUsername);
			intent.putExtra("status", getIntent().getStringExtra("isFriend") == null ? "0" : "1");
			startActivity(intent);
			break;
		case R.id.add_friend_text:
			request("friend", "userId", 0);
			break;
		default:
			break;
		}
	}

	private void request(String endpoint, String idName, int what) {
		Request<String> request = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/" + endpoint,
				RequestMethod.POST);
		request.add(idName, toChatUsername);
		CallServer.getRequestInstance().add(this, what, request, this, true, true);
	}

	@Override
	public void onSucceed(int what, String response) {
		if (what == 0) {
			FriendsListManager.getInstance().addFriends(new IMUser(toChatUsername, getIntent().getStringExtra("userName")));
			MessageUtil.addFriendSendText(this, toChatUsername);
			getIntent().removeExtra("isFriend");
			refresh();
		} else {
			// a stranger is blacklisted from the stranger list, where getUser puts one it lacks
			FriendsListManager.getInstance().getUser(toChatUsername);
			FriendsListManager.getInstance().addBlacklist(toChatUsername);
			finish();
		}
		sendBroadcast(new Intent("com.android.hbs.beidouchat.action.FRIENDS_UPDATA"));
	}

	@Override
	public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
		if (responseCode == 9999) {
			ToastUtil.show(this, exception.getMessage(), ToastUtil.LENGTH_LONG);
		}
	}

	/** One row per message, its layout chosen by direction and type. */
	private class MessageAdapter extends BaseAdapter {
		private final int[] layouts = { R.layout.im_row_sent_message, R.layout.im_row_sent_picture,
				R.layout.im_row_sent_voice, R.layout.im_row_received_message, R.layout.im_row_received_picture,
				R.layout.im_row_received_voice };

		@Override
		public int getCount() {
			return conversation.getAllMessages().size();
		}

		@Override
		public IMMessage getItem(int position) {
			return conversation.getAllMessages().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return layouts.length;
		}

		@Override
		public int getItemViewType(int position) {
			IMMessage message = getItem(position);
			return message.getType().ordinal() + (message.getDirect() == IMMessage.Direct.RECEIVE ? 3 : 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final IMMessage message = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(layouts[getItemViewType(position)], parent,
						false);
			}
			((TextView) convertView.findViewById(R.id.timestamp))
					.setText(DateUtils.getTimeTypeString(new Date(message.getMsgTime())));
			switch (message.getType()) {
			case IMAGE:
				final ImageMessageBody image = (ImageMessageBody) message.getBody();
				ImageView picture = (ImageView) convertView.findViewById(R.id.iv_sendPicture);
				Glide.with(ChatActivity.this).load(image.getThumbnailUrl()).placeholder(R.drawable.im_default_image)
						.error(R.drawable.im_default_image).into(picture);
				picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChatActivity.this, ShowBigImage.class);
						intent.putExtra("uri", image.getLocalUrl() != null ? image.getLocalUrl() : image.getRemoteUrl());
						intent.putExtra("remotepath", image.getRemoteUrl());
						intent.putExtra("thumbernailPath", image.getThumbnailUrl());
						startActivity(intent);
					}
				});
				break;
			case VOICE:
				((TextView) convertView.findViewById(R.id.tv_length))
						.setText(((VoiceMessageBody) message.getBody()).getLength() + "\"");
				break;
			default:
				((TextView) convertView.findViewById(R.id.tv_chatcontent))
						.setText(((TextMessageBody) message.getBody()).getMessage());
				break;
			}
			if (message.getDirect() == IMMessage.Direct.SEND) {
				String status = message.getStatus();
				convertView.findViewById(R.id.pb_sending).setVisibility(
						IMMessage.Status.INPROGRESS.toString().equals(status) ? View.VISIBLE : View.GONE);
				convertView.findViewById(R.id.msg_status).setVisibility(
						IMMessage.Status.FAIL.toString().equals(status) ? View.VISIBLE : View.GONE);
				convertView.findViewById(R.id.tv_delivered).setVisibility(
						IMMessage.Status.SUCCESS.toString().equals(status) ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}
	}
}
