/*
 * Runs the settings screen: a header whose back button closes the activity, a column of rows that
 * open other screens or start actions, and a switch for new-message notifications. Flipping the
 * switch stores "0" or "1" in isReceivedInfo and sends it in a PUT request tagged 0. The update
 * row reads the installed version into nowVersion and sends a GET request tagged 1. Both replies
 * come back through onSucceed and onFailed, which tell them apart by that tag, so the field set
 * before each request must still hold when its reply arrives. When the server reports a different
 * version, a dialog opens whose buttons depend on the server's force flag.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.model.VersionsInfo;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.UISwitchButton;
import com.android.hbs.beibouchat.im.widget.dialog.AlertDialog;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.service.DownloadService;
import com.android.hbs.beibouchat.utils.ActivityStack;
import com.android.hbs.beibouchat.utils.DataUtil;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements HbsHeader.OnChildClickedListener,HbsHeader.TitleCreator,HttpListener<String> {

	private HbsHeader mTitle;

	private RelativeLayout newMessageRl;//新消息通知
	
	private RelativeLayout goodReputationRl;//好评
	
	private RelativeLayout blackListRl;//黑名单
	
	private RelativeLayout clearCache;//清理缓存
	
	private RelativeLayout detectionUpdate;//检测更新
	
	private RelativeLayout helpRl;//帮助

	private RelativeLayout aboutRl;//关于

	private RelativeLayout feedbackRl;//问题反馈
	
	private UISwitchButton switchNewMessage;//新消息通知开关

	private Button outLoginBtn;//退出登录按钮

	/**
	 * 上下文
	 */
	private Context mContext;


	/**
	 * Http请求是否接收好友信息
	 */
	private Request<String> request_IsReceivedInfo;

	/**
	 * Http请求升级
	 */
	private Request<String> request_ApkUpdating;

	/**
	 * Value chosen by the switch. It is kept until the PUT reply so onSucceed can copy it into the
	 * user info and pick the matching toast.
	 */
	private String isReceivedInfo;

	private CacheManager cmanager;

	/**
	 * Installed version read when the update row is clicked. onSucceed compares the server's
	 * version against it and skips the comparison entirely while it is null.
	 */
	private String nowVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Window features must be requested before setContentView, so this call has to come first;
		// HbsHeader draws the title bar instead.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setSecondaryProgress(0);
		setContentView(R.layout.bd_my_setting_activity);
		initViews();

	}
	
	/**
	 * 初始化页面控件
	 */
	private void initViews() {

		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		// The activity acts as both title creator and click listener, so the header calls back
		// into createTitleObj and OnChildClick.
		mTitle.create(this, this);

		setImmerseLayout(findViewById(R.id.head_title_bar_il));

		newMessageRl = (RelativeLayout) findViewById(R.id.new_message_rl);//新消息通知
		goodReputationRl = (RelativeLayout) findViewById(R.id.good_reputation_rl);//好评
		blackListRl = (RelativeLayout) findViewById(R.id.black_list_rl);//黑名单
		clearCache = (RelativeLayout) findViewById(R.id.clear_cache_rl);//清理缓存
		detectionUpdate = (RelativeLayout) findViewById(R.id.detection_update_rl);//检测更新
		helpRl = (RelativeLayout) findViewById(R.id.help_rl);//帮助
		aboutRl = (RelativeLayout) findViewById(R.id.about_rl);//关于
		feedbackRl = (RelativeLayout) findViewById(R.id.feedback_rl);//问题反馈

		outLoginBtn = (Button) findViewById(R.id.out_login_btn);
		switchNewMessage = (UISwitchButton) findViewById(R.id.switchNewMessage);//新消息通知开关

		// All eight rows share rowListener, which dispatches on the view id; newMessageRl has no
		// case there and falls to default.
		newMessageRl.setOnClickListener(rowListener);
		goodReputationRl.setOnClickListener(rowListener);
		blackListRl.setOnClickListener(rowListener);
		clearCache.setOnClickListener(rowListener);
		detectionUpdate.setOnClickListener(rowListener);
		helpRl.setOnClickListener(rowListener);
		aboutRl.setOnClickListener(rowListener);
		feedbackRl.setOnClickListener(rowListener);
		

		// The stored state is applied before the listener is attached below, so restoring it sends
		// no request. Null or empty leaves the switch as the layout set it, and any value other
		// than "0" counts as on.
		String isReceived = Global.getInstance().getUserInfo().getIsReceivedInfo();
		if(isReceived != null && !isReceived.equals("")){
			if(isReceived .equals("0")){
				switchNewMessage.setChecked(false);
			}else{
				switchNewMessage.setChecked(true);
			}
		}
		
		switchNewMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isReceivedInfo = "1";
				} else {
					isReceivedInfo = "0";
				}
				submitIsReceivedInfo();
			}
		});
		
		outLoginBtn.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 新消息接收状态
	 */
	private void submitIsReceivedInfo() {
		// The switch stays disabled until the reply arrives, so a second toggle cannot start
		// another request while one is pending. It is re-enabled in onSucceed case 0 or in
		// onFailed for what 0.
		switchNewMessage.setEnabled(false);
	    request_IsReceivedInfo = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/profile", RequestMethod.PUT);
	    request_IsReceivedInfo.add("isReceivedInfo", isReceivedInfo);

	    CallServer.getRequestInstance().add(mContext, 0, request_IsReceivedInfo, this, true, true);
	}

	/**
	 * Http请求APK升级版本信息
	 */
	private void getApkUpdating(String versionName) {
		request_ApkUpdating = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/updateAndroidApk", RequestMethod.GET);
		// The installed version string is sent under the key "versionCode", and the reply is
		// routed to case 1 of onSucceed.
		request_ApkUpdating.add("versionCode", versionName);
	    CallServer.getRequestInstance().add(mContext, 1, request_ApkUpdating, this, true, true);
	}
	
	@Override
	public void onSucceed(int what, String response) {
		switch (what) {
		case 0:
			// The local user info changes only after the server accepts the request, so a failed
			// request leaves the stored value as it was.
			Global.getInstance().getUserInfo().setIsReceivedInfo(isReceivedInfo);
			if (isReceivedInfo.equals("0")) {
				ToastUtil.show(mContext, mContext.getString(R.string.close_the_new_message_notification), ToastUtil.LENGTH_LONG);
			}else{
				ToastUtil.show(mContext, mContext.getString(R.string.open_the_new_message_notification), ToastUtil.LENGTH_LONG);
			}
			switchNewMessage.setEnabled(true);
			break;
		case 1:
			try {
				// The reply is parsed by org.json, serialised again and mapped by fastjson into
				// VersionsInfo. Any parse or mapping error is caught and printed, and nothing is
				// shown to the user.
				JSONObject resultobj = new JSONObject(response);
				System.out.println("response___"+ response);
				VersionsInfo vInfo =  JSON.parseObject(resultobj.toString(), VersionsInfo.class);
				if (vInfo!=null&&nowVersion!=null) {
					// This is plain string equality. For example, installed "1.0.1" against server
					// "1.0.2" opens the dialog, while "1.0.2" against "1.0.2" shows the
					// latest-version toast.
					if (!nowVersion.equals(vInfo.getVersion())) {
						Global.versionsInfo = vInfo;
						showUpdatingDialog(vInfo,nowVersion);
					}else{
						ToastUtil.show(mContext, mContext.getString(R.string.the_current_is_the_latest_version), ToastUtil.LENGTH_LONG);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
		// Only the notification request disabled a control, so only what 0 needs re-enabling here.
		if (what == 0) {
			switchNewMessage.setEnabled(true);
		}
		// For response code 9999 the exception message is parsed as JSON and its "message" field
		// is shown. Other codes show nothing, and a message that is not JSON is only printed.
		if(responseCode == 9999) {
			try {
				JSONObject jsonObject = new JSONObject(exception.getMessage());
				String errorMessage = jsonObject.getString("message");
                ToastUtil.show(mContext, errorMessage, ToastUtil.LENGTH_LONG);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	private void showUpdatingDialog(final VersionsInfo vInfo,String nowVersion){
		final String isForce = vInfo.getForce();
		System.out.println("isForce"+isForce);

		String titleString;
		String buttonString;
		
		// A force flag of "0" gives the optional wording and a give-up button. Any other value
		// gets the forced wording and a quit button.
		if (isForce.equals("0")) {
			titleString = mContext.getString(R.string.prompt);
			buttonString = mContext.getString(R.string.to_give_up);
		}else{
			titleString = mContext.getString(R.string.prompt_force);
			buttonString = mContext.getString(R.string.quit_text);
		}
			
			new AlertDialog(mContext).builder()
					.setTitle(titleString)
					.setMsg(mContext.getString(R.string.latest_version)+": V"+ nowVersion + "\n"+mContext.getString(R.string.newest_version)+": V"+ vInfo.getVersion() +"\n"+ vInfo.getRemark())
					.setPositiveButton(mContext.getString(R.string.update_the_latest_version), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// With "0" the download runs in the background through
							// DownloadService; with "1" DownloadActivity opens in the foreground.
							// Both receive the new version and URL as extras, and any other flag
							// does nothing.
							switch (isForce) {
							case "0":
								//后台下载
								Intent intentDls = new Intent(mContext, DownloadService.class);
								intentDls.putExtra("app_version", vInfo.getVersion());
								intentDls.putExtra("app_url", vInfo.getUrl());
								startService(intentDls);
								break;
							case "1":
								//前台下载
								Intent intentDl = new Intent(mContext,DownloadActivity.class);
								intentDl.putExtra("app_version", vInfo.getVersion());
								intentDl.putExtra("app_url", vInfo.getUrl());
								startActivity(intentDl);
								break;

							default:
								break;
							}

						}
					}).setNegativeButton(buttonString, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// On a forced update, declining closes every activity through
							// ActivityStack. On an optional update, declining runs no code here.
							if(isForce.equals("1")){
								ActivityStack.getInstance().exit();
							}
						}
					}).show();
	}


	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = mContext.getString(R.string.mine_setting);
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
		mTitle = title;
	}

	@Override
	public boolean OnChildClick(View v) {
		// The header tags its child views with Integer ids. Only the left button is handled, and
		// it closes this screen.
		int tag = (Integer) v.getTag();
		switch (tag) {

		case HbsHeader.LEFT_ID:
			finish();
			break;

		default:
			break;
		}
		return false;
	}

	
	private View.OnClickListener rowListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.good_reputation_rl://去应用市场评论
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case R.id.black_list_rl://进入黑名单界面
				startActivity(new Intent(mContext, BlackListActivity.class));
				break;
			case R.id.clear_cache_rl://清理缓存
				startActivity(new Intent(mContext, ClearCacheActivity.class));
				break;
			case R.id.detection_update_rl://检测更新
				nowVersion = DataUtil.getVersion(mContext);
				// No request is sent when the version is null or equals the not-found string
				// resource, so nowVersion may be set while no reply ever arrives.
				if (null != nowVersion && !nowVersion.equals(mContext.getString(R.string.ehe_version_number_was_not_found))) {
					getApkUpdating(nowVersion);
				}
				break;
			case R.id.help_rl://帮助
				startActivity(new Intent(mContext, HelpActivity.class));
				break;
			case R.id.about_rl://关于
				startActivity(new Intent(mContext, AboutActivity.class));
				break;
			case R.id.feedback_rl://问题反馈
				startActivity(new Intent(mContext, FeedbackActivity.class));
				break;

			default:
				break;
			}
		}
	};

}
