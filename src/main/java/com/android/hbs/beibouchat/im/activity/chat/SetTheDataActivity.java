/*
 * Settings page for one contact, opened from GoodFriendInformationActivity with userid, remark and
 * isAssistant extras. It offers delete, blacklist, remark editing and report. Delete and blacklist
 * send requests with what 0 and 1; on success onSucceed updates FriendsListManager, broadcasts a
 * friend-list change and closes both this screen and the profile screen through its static
 * instance. Remark edits are kept in remark and handed back as "editResult" when the header's left
 * button is pressed.
 */
package com.android.hbs.beibouchat.im.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.dialog.AlertDialog;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.activity.InformationEditActivity;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

/*** 
 * 设置资料
 *
 */
public class SetTheDataActivity extends BaseActivity implements HbsHeader.OnChildClickedListener,
		HbsHeader.TitleCreator, HttpListener<String> {

	String userid;
	EditText modifyTheRemarkEditText;
	Button deleteButton;
	private Context context;
	private HbsHeader mTitle;
	/**
	 * Has the same value as GoodFriendInformationActivity.RESULT_EDIT_NAME, the code under which
	 * that screen starts this one.
	 */
	public static final int RESULT_EDIT_NAME = 200;
	RelativeLayout sendTheCardRL, joinTheBlacklist_RL, toReportRL;
	/**
	 * Starts as the caller's remark, is replaced by each accepted edit, and is returned to the
	 * caller from the header's back button.
	 */
	String remark;
	private boolean isAssistant = false;// 是否为添加系统消息传进来的智能助手
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		setContentView(R.layout.bd_set_the_data);
		initViews();
	}

	private void initViews() {
		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		mTitle.create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));
		deleteButton = (Button) findViewById(R.id.delete_button);
		sendTheCardRL = (RelativeLayout) findViewById(R.id.send_the_card_rl);
		joinTheBlacklist_RL = (RelativeLayout) findViewById(R.id.join_the_blacklist_rl);
		toReportRL = (RelativeLayout) findViewById(R.id.to_report_rl);
		// Missing extras become empty strings, which are then used as the request id and the
		// editor's prefill.
		userid = getIntent().getStringExtra("userid") != null ? getIntent().getStringExtra("userid") : "";
		remark = getIntent().getStringExtra("remark") != null ? getIntent().getStringExtra("remark") : "";
		deleteButton.setOnClickListener(clickListener);
		sendTheCardRL.setOnClickListener(clickListener);
		joinTheBlacklist_RL.setOnClickListener(clickListener);
		toReportRL.setOnClickListener(clickListener);
		isAssistant = getIntent().getBooleanExtra("isAssistant", false);// 是否为系统
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.delete_button:// 删除好友
				// Sends the delete request at once, without a confirmation dialog.
				removeBuddy();
				break;
			// Opens the remark editor. Its result comes back through onActivityResult case RESULT_EDIT_NAME and
			// is kept in remark.
			case R.id.send_the_card_rl:
				//跳转到修改备注
				Intent intent = new Intent(SetTheDataActivity.this, InformationEditActivity.class);
				intent.putExtra("userid", userid);
				intent.putExtra("remark", remark);
				intent.putExtra("editType", "remark");
				startActivityForResult(intent, RESULT_EDIT_NAME);
				break;
			case R.id.join_the_blacklist_rl:// 加入黑名单
				// The assistant contact cannot be blacklisted; only a toast is shown.
				if (isAssistant) {// 如果为系统
					ToastUtil.show(context, getString(R.string.systemID_cannot_join_blacklist), ToastUtil.LENGTH_LONG);
				} else {
					// Only the positive button sends the blacklist request; the negative handler
					// does nothing here.
					new AlertDialog(context).builder().setTitle(context.getString(R.string.prompt))
							.setMsg(context.getString(R.string.sure_you_join_blackList))
							.setPositiveButton(context.getString(R.string.ok), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// 加入黑名单
									submitBlackName();
								}
							}).setNegativeButton(context.getString(R.string.cancel), new View.OnClickListener() {
								@Override
								public void onClick(View v) {

								}
							}).show();
				}
				break;
			
			case R.id.to_report_rl:// 举报
				intent = new Intent(SetTheDataActivity.this, ReportActivity.class);
				intent.putExtra("userId", userid);
				// Passes status "0" to ReportActivity along with the contact id.
				intent.putExtra("status", "0");
				startActivity(intent);
				break;
			
			default:
				break;
			}
		}
	};
	/**
	 * 删除好友
	 */
	private Request<String> request_deleteFriend;

	/**
	 * Sends userid as "userId" with HTTP DELETE, under what = 0.
	 */
	private void removeBuddy() {
		request_deleteFriend = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/friend",
				RequestMethod.DELETE);
		request_deleteFriend.add("userId", userid);
		CallServer.getRequestInstance().add(context, 0, request_deleteFriend, SetTheDataActivity.this, true, true);
	}

	/**
	 * 加入黑名单
	 */
	private Request<String> request_joinBlackList;

	private void submitBlackName() {
		request_joinBlackList = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/blackName",
				RequestMethod.POST);
		// This endpoint takes the contact as "id", not "userId", and the request is sent with what
		// = 1.
		request_joinBlackList.add("id", userid);
		CallServer.getRequestInstance().add(context, 1, request_joinBlackList, SetTheDataActivity.this, true, true);
	}
	@Override
	public void onSucceed(int what, String response) {
		switch (what) {

		case 0:// 删除通讯录
			// The local list is changed only after the server reports success.
			FriendsListManager.getInstance().deleteFriends(userid);
			changeInform();
			finish();
			// Also closes the profile screen beneath, so it needs
			// GoodFriendInformationActivity.instance to have been set by that screen's onCreate.
			GoodFriendInformationActivity.instance.finish();
			break;
		case 1:// 加入黑名单
			// Records the contact in the local blacklist, then follows the same refresh-and-close
			// steps as delete.
			FriendsListManager.getInstance().addBlacklist(userid);
			changeInform();
			finish();
			GoodFriendInformationActivity.instance.finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Uses the same action string as GoodFriendInformationActivity after a successful add, so one
	 * receiver covers both changes.
	 */
	private  void changeInform(){
		Intent intent = new Intent();
		intent.setAction("com.android.hbs.beidouchat.action.FRIENDS_UPDATA");
		sendBroadcast(intent);
	}

	@Override
	public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
		// Only response code 9999 shows a toast with the exception message; other failures are
		// silent.
		if (responseCode == 9999) {
			ToastUtil.show(context, "服务器返回错误：\n" + exception.getMessage(), ToastUtil.LENGTH_LONG);
		}
	}

	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		// Uses the same style value as GoodFriendInformationActivity's stranger header.
		obj.style = 552;
		obj.mTitle = context.getString(R.string.detail_information);

		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
		mTitle = title;
	}

	@Override
	public boolean OnChildClick(View v) {
		int tag = (Integer) v.getTag();

		switch (tag) {
		// Returns the current remark with RESULT_OK even when nothing changed, so the caller
		// always overwrites its text. A system back press skips this path, and the caller then
		// gets RESULT_CANCELED and keeps its old remark.
		case HbsHeader.LEFT_ID:
			Intent intent = new Intent();
			intent.putExtra("editResult",remark);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		return false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled edit leaves remark as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_EDIT_NAME:
					remark = data.getStringExtra("editResult");
				break;
			default:
				break;
			}
		}
	}

}
