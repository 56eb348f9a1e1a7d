/*
 * Shows a contact's profile (nickname, region, avatar, remark), taken from the Intent extras, and
 * adapts the screen to whether that contact is already a friend. onCreate reads the friend flag,
 * then initViews copies the extras into an IMUser and setValue fills the views. setValue,
 * createTitleObj and the click listener all share that flag to choose between a send-message
 * layout and an add-to-contacts plus send-message layout. A successful add flips the flag,
 * rebuilds the header, records the user in FriendsListManager and broadcasts a friend-list update.
 * The header's right button and the remark row both open editors under RESULT_EDIT_NAME, and the
 * text they return replaces the shown remark.
 */
package com.android.hbs.beibouchat.im.activity.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.activity.ShowBigImage;
import com.android.hbs.beibouchat.im.image.glide.GlideCircleTransform;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.activity.InformationEditActivity;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.DataUtil;
import com.android.hbs.beibouchat.utils.MessageUtil;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

/**
 * 类描述 好友资料
 *
 */
public class GoodFriendInformationActivity extends BaseActivity implements HbsHeader.OnChildClickedListener,
		HbsHeader.TitleCreator, HttpListener<String> {
	/**
	 * Holds the most recently created instance; SetTheDataActivity calls finish on it after
	 * deleting or blacklisting this contact.
	 */
	public static GoodFriendInformationActivity instance = null;
	private TextView name, remark, region, lineText;
	private ImageView avatarImageView;
	private Button send_button1, send_button2;
	private RelativeLayout update_remark;
	private Context context;
	/**
	 * Defaults to true when the caller passes no "whetherFriends" extra, and becomes true once an
	 * add-friend request succeeds.
	 */
	boolean whetherFriends = true;// 是否为好友 true 为是
	private HbsHeader mTitle;
	IMUser imUser = null;
	/**
	 * Read from the extra key "isUpdataUser", defaulting to false.
	 */
	private boolean isUpdateUser;// 是否加载请求数据
	/**
	 * Forwarded unchanged to ChatActivity and SetTheDataActivity, which uses it to refuse
	 * blacklisting.
	 */
	private boolean isAssistant = false;// 是否为添加系统消息传进来的智能助手

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.bd_good_friend_information);
		// Read before initViews so that setValue and createTitleObj already see the caller's
		// choice when they pick a layout.
		whetherFriends = getIntent().getBooleanExtra("whetherFriends", true);
		instance = this;
		initViews();
	}

	@SuppressLint("ShowToast")
	private void initViews() {
		name = (TextView) findViewById(R.id.user_name);
		remark = (TextView) findViewById(R.id.remark);
		region = (TextView) findViewById(R.id.region);
		lineText = (TextView) findViewById(R.id.text_line);
		avatarImageView = (ImageView) findViewById(R.id.avatar_imageView);
		update_remark = (RelativeLayout) findViewById(R.id.update_remark);

		send_button1 = (Button) findViewById(R.id.send_button1);
		send_button2 = (Button) findViewById(R.id.send_button2);

		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		// Passes this activity as both the title creator and the click listener, so header clicks
		// arrive in OnChildClick.
		mTitle.create(this, this);

		setImmerseLayout(findViewById(R.id.head_title_bar_il));

		// Every missing extra is stored as an empty string rather than null, so later reads of
		// these fields have a value to show.
		imUser = new IMUser();
		imUser.setNick(getIntent().getStringExtra("Name") != null ? getIntent().getStringExtra("Name") : "");// 昵称
		imUser.setUsername(getIntent().getStringExtra("id") != null ? getIntent().getStringExtra("id") : "");// id
		imUser.setAvatar(getIntent().getStringExtra("url") != null ? getIntent().getStringExtra("url") : "");// 头像地址
		imUser.setRemark(getIntent().getStringExtra("Remark") != null ? getIntent().getStringExtra("Remark") : "");// 备注
		imUser.setLocation(getIntent().getStringExtra("Location") != null ? getIntent().getStringExtra("Location")
				: "");// 地区
		imUser.setRemark(getIntent().getStringExtra("Remark") != null ? getIntent().getStringExtra("Remark") : "");// 备注
		isUpdateUser = getIntent().getBooleanExtra("isUpdataUser", false);// 判断是否需要去加载服务器的数据
		isAssistant = getIntent().getBooleanExtra("isAssistant", false);// 是否为系统

		send_button1.setOnClickListener(clickListener);
		send_button2.setOnClickListener(clickListener);
		update_remark.setOnClickListener(clickListener);// 设置备注
		avatarImageView.setOnClickListener(clickListener);
		setValue();
		updateUser();
	}

	private void setValue() {

		this.name.setText(imUser.getNick() != null ? imUser.getNick() : "");

		this.region.setText(imUser.getLocation() != null ? imUser.getLocation() : "");
		// The avatar is drawn at a 50dp square with a circular transform, and default_photo is
		// shown while loading and on error.
		if (imUser.getAvatar() != null) {
			Glide.with(context).load(imUser.getAvatar())
					.override(DataUtil.dp2px(50, context), DataUtil.dp2px(50, context))
					.transform(new GlideCircleTransform(context, 10)).diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.placeholder(R.drawable.default_photo).error(R.drawable.default_photo).crossFade()
					.into(avatarImageView);
		}
		// Friend layout: the remark is shown, button1 sends a message and button2 is made
		// INVISIBLE, so it still keeps its space. Stranger layout: button1 adds to contacts and
		// button2 sends a message.
		if (whetherFriends) {// 是
			remark.setVisibility(View.VISIBLE);
			remark.setText(imUser.getRemark() != null ? imUser.getRemark() : "");
			send_button1.setText(context.getString(R.string.send_message_text));
			send_button1.setBackgroundResource(R.drawable.bd_blue_button);
			send_button2.setVisibility(View.INVISIBLE);
		} else {
			// 不是好友
			send_button1.setText(context.getString(R.string.added_to_the_directory));
			send_button2.setText(context.getString(R.string.send_message_text));
			// 设置为陌生人，不要备注和分割线
			update_remark.setVisibility(View.GONE);
			lineText.setVisibility(View.GONE);
			send_button1.setBackgroundResource(R.drawable.bd_blue_button);
			send_button2.setBackgroundResource(R.drawable.bd_white_button);
		}
	}

	private void updateUser() {
	}

	/**
	 * 添加到通讯录
	 */
	private Request<String> request_addFriend;

	/**
	 * Sent with what = 0, which onSucceed treats as a successful add.
	 */
	private void addFriend(IMUser user) {
		// 加入到通讯录
		request_addFriend = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/friend",
				RequestMethod.POST);
		request_addFriend.add("userId", user.getUsername());
		CallServer.getRequestInstance().add(context, 0, request_addFriend, GoodFriendInformationActivity.this, true,
				true);
	}

	/**
	 * Passed to createTitleObj after an add succeeds, so the friend-style values are written into
	 * it.
	 */
	private HbsHeader.TitleObjects obj = new HbsHeader.TitleObjects();

	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		// Friends get the "more" drawable on the right, which opens SetTheDataActivity through
		// RIGHT_ID. Strangers get a different style value and no right drawable.
		if (whetherFriends) {
			obj.style = 8744;
			obj.mRightDrawable = getResources().getDrawable(R.drawable.bd_more_btn);
		} else {
			obj.style = 552;
		}
		obj.mTitle = context.getString(R.string.detail_information);
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
		mTitle = title;
	}

	@Override
	public boolean OnChildClick(View v) {
		// Each header child is expected to carry an Integer tag that equals LEFT_ID or RIGHT_ID.
		int tag = (Integer) v.getTag();
		switch (tag) {
		case HbsHeader.LEFT_ID:
			finish();
			break;
		// 资料设置
		case HbsHeader.RIGHT_ID:
			Intent intent = new Intent(this, SetTheDataActivity.class);
			intent.putExtra("userid", imUser.getUsername());
			intent.putExtra("remark", remark.getText().toString());
			intent.putExtra("isAssistant", isAssistant);
			// This uses the same request code as the remark editor, so both results return through
			// case RESULT_EDIT_NAME below.
			startActivityForResult(intent, RESULT_EDIT_NAME);
			break;
		default:
			break;
		}
		// Always returns false, whichever child was clicked.
		return false;
	}

	/**
	 * Request code shared by the remark editor and SetTheDataActivity; it has the same value, 200,
	 * as SetTheDataActivity.RESULT_EDIT_NAME.
	 */
	public static final int RESULT_EDIT_NAME = 200;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result leaves the shown remark unchanged. Both possible callers return their
		// text under "editResult".
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_EDIT_NAME:
				// SetTheDataActivity returns its own remark copy, which is the value sent from
				// here unless it was edited there.
				String editResult = data.getStringExtra("editResult");
				remark.setText(editResult);
				break;
			default:
				break;
			}
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {

			case R.id.send_button1:
				// 用于判断是否为好友，是好友直接发送消息，否则添加好友
				if (whetherFriends) {
					intent = new Intent(GoodFriendInformationActivity.this, ChatActivity.class);
					intent.putExtra("userId", imUser.getUsername());
					intent.putExtra("userName", imUser.getNick());
					intent.putExtra("isAssistant", isAssistant);
					startActivity(intent);
					finish();
				} else {
					addFriend(imUser);
				}
				break;
			case R.id.send_button2:// 发送消息 ，用于陌生人
				intent = new Intent(GoodFriendInformationActivity.this, ChatActivity.class);
				intent.putExtra("userId", imUser.getUsername());
				intent.putExtra("userName", imUser.getNick());
				intent.putExtra("url", imUser.getAvatar());
				intent.putExtra("location", imUser.getLocation());
				// Marks the chat as a non-friend chat. This screen is not finished, so going back
				// returns to it.
				intent.putExtra("isFriend", "0");
				startActivity(intent);
				break;
			case R.id.update_remark:
				// 修改备注
				intent = new Intent(GoodFriendInformationActivity.this, InformationEditActivity.class);
				intent.putExtra("userid", imUser.getUsername());
				// Passes the remark currently on screen, so an earlier edit is prefilled rather
				// than the original extra.
				intent.putExtra("remark", remark.getText().toString());
				intent.putExtra("editType", "remark");
				startActivityForResult(intent, RESULT_EDIT_NAME);
				break;
			// 点击头像
			case R.id.avatar_imageView:
				String url = imUser.getAvatar();
				// A null or empty avatar url makes the tap do nothing.
				if (url != null && !url.equals("")) {
					// The full-size path is the url cut at its first "_" plus ".jpg", e.g.
					// "img/a_s.png" becomes "img/a.jpg"; a url without "_" is the full-size one.
					String remotepath = url.contains("_") ? url.substring(0, url.indexOf("_")) + ".jpg" : url;
					intent = new Intent(context, ShowBigImage.class);
					intent.putExtra("uri", url);
					intent.putExtra("remotepath", remotepath);
					intent.putExtra("thumbernailPath", url);
					context.startActivity(intent);
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onSucceed(int what, String response) {
		switch (what) {
		case 0:// 添加通讯录成功
			whetherFriends = true;
			// Rebuilt after whetherFriends becomes true, so the header switches to the friend
			// style with its right button.
			mTitle.create(this, this);
			createTitleObj(context, obj);
			// Reverses the GONE set by setValue's stranger branch and applies the same button
			// setup as the friend branch.
			update_remark.setVisibility(View.VISIBLE);
			lineText.setVisibility(View.VISIBLE);
			send_button1.setText(context.getString(R.string.send_message_text));
			send_button1.setBackgroundResource(R.drawable.bd_blue_button);
			send_button2.setVisibility(View.INVISIBLE);
			// Sends a message to the new contact right after the add.
			MessageUtil.addFriendSendText(context, imUser.getUsername());// 加入通讯录后，发一条消息

			FriendsListManager.getInstance().addFriends(imUser);
			Intent intent = new Intent();
			intent.setAction("com.android.hbs.beidouchat.action.FRIENDS_UPDATA");
			// Uses the same action string as SetTheDataActivity.changeInform, so listeners refresh
			// the friend list after adds and removals alike.
			sendBroadcast(intent);
			break;
		default:
			break;
		}

	}

	@Override
	public void onFailed(int what, String url, Object tag, Exception exception, int responseCode,
			long networkMillis) {
		// Only response code 9999 shows a toast, built from the exception message; other failures
		// are silent.
		if (responseCode == 9999) {
			ToastUtil.show(context, "服务器返回错误：\n" + exception.getMessage(), ToastUtil.LENGTH_LONG);
		}
	}

}
