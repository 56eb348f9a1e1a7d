/*
 * Shows the signed-in user's profile tab: the nickname, the part of the user id before "#", the
 * bound card number and a round avatar. Taps on its rows lead to other screens, a balance query,
 * card unbinding or sharing. onActivityCreated binds the views once, and onResume and
 * onHiddenChanged refresh them through updateOperations, which switches clickability, colours and
 * the balance and location rows on the getIsBeiDouLogin() flag. Both network requests report back
 * to this instance, and onSucceed tells them apart by the what code: 0 for share info and 1 for
 * unbinding. CacheManager keeps the last share response under "getShareInfoCacheUrl" and the time
 * of the day's first balance query under "firstBalanceTime".
 */
package com.android.hbs.beibouchat.im.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.activity.MainActivity;
import com.android.hbs.beibouchat.im.beidou.BeiDouManager;
import com.android.hbs.beibouchat.im.image.glide.GlideCircleTransform;
import com.android.hbs.beibouchat.im.widget.ShareDialog;
import com.android.hbs.beibouchat.im.widget.dialog.AlertDialog;
import com.android.hbs.beibouchat.my.activity.BDCardNumberActivity;
import com.android.hbs.beibouchat.my.activity.BalanceActivity;
import com.android.hbs.beibouchat.my.activity.BeiDouformationActivity;
import com.android.hbs.beibouchat.my.activity.PersonalInformationActivity;
import com.android.hbs.beibouchat.my.activity.SecurityActivity;
import com.android.hbs.beibouchat.my.activity.SettingActivity;
import com.android.hbs.beibouchat.my.model.ShareInfo;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.BalanceUtil;
import com.android.hbs.beibouchat.utils.DataUtil;
import com.android.hbs.beibouchat.utils.DateUtils;
import com.android.hbs.beibouchat.utils.FloatGuideUtil;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.utils.OauthHelper;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener and HTTP listener, so every row tap arrives in onClick
 * and both requests finish in onSucceed or onFailed.
 */
public class MyInformationFragment extends BaseFragment implements OnClickListener, HttpListener<String>{
	/**
	 * A fresh CacheManager is assigned before most cache reads and writes, so this field holds
	 * whichever instance was made last.
	 */
	private CacheManager cmanager;
	private ImageView imagePhoto;
	private TextView textMineName, xinxinNumber, textMineCard, remainingTx, securityTx, settingTx, shareTx, textView1, locationLine;
	private RelativeLayout relaPhoto, relaRemaining, relaCard, relaSecurity, relaSetting, relaLocation, share;
	/**
	 * This is recomputed by checkFirstQueryBalance() before every balance query, so its value only
	 * holds for the current query.
	 */
	private Boolean isFirstCheckBalance = true;
	/**
	 * Stays false until the views are bound, so updateOperations() leaves views alone if it runs before
	 * onActivityCreated.
	 */
	private boolean isCompleteView = false;
	public FloatGuideUtil floatGuideUtil;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with attachToRoot false, and the fragment manager adds the
		// returned view to the container.
		return inflater.inflate(R.layout.bd_mine_activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setImmerseLayout(getView().findViewById(R.id.contact_title_bar));
		cmanager = new CacheManager();
		relaPhoto = (RelativeLayout) getView().findViewById(R.id.rela_ImageView_photo);
		relaRemaining = (RelativeLayout) getView().findViewById(R.id.rela_text_remaining);
		
		relaCard = (RelativeLayout) getView().findViewById(R.id.rela_bd_card);
		relaSecurity = (RelativeLayout) getView().findViewById(R.id.rela_mine_security);
		relaSetting = (RelativeLayout) getView().findViewById(R.id.rela_mine_setting);
		relaLocation = (RelativeLayout) getView().findViewById(R.id.rela_mine_setting_wz);
		share = (RelativeLayout) getView().findViewById(R.id.rela_mine_share);

		xinxinNumber = (TextView) getView().findViewById(R.id.xinxin_number);
		textMineName = (TextView) getView().findViewById(R.id.mine_name);
		textMineCard = (TextView) getView().findViewById(R.id.text_bd_card);

		imagePhoto = (ImageView) getView().findViewById(R.id.photo_ImageView);
		remainingTx = (TextView) getView().findViewById(R.id.text_bd_remaining);
		
		securityTx = (TextView) getView().findViewById(R.id.rela_mine_security_tx);
		settingTx = (TextView) getView().findViewById(R.id.rela_mine_setting_tx);
		shareTx = (TextView) getView().findViewById(R.id.rela_mine_share_tx);
		textView1 = (TextView) getView().findViewById(R.id.textView1);
		
		locationLine = (TextView) getView().findViewById(R.id.location_line);
		
		// These two listeners are set once. The other rows get or lose their listeners in
		// updateOperations(), depending on the login mode.
		relaRemaining.setOnClickListener(this);
		relaLocation.setOnClickListener(this);
		isCompleteView = true;
		isInit = true;
	}


	@Override
	public void onResume() {
		super.onResume();
		// updateOperations() sets the mode-dependent state, then initData() fills in name and avatar.
		// Both run on every resume so edits made in other screens show up.
		updateOperations();
		initData();
		MobclickAgent.onPageStart("MyInformationFragment");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyInformationFragment");
	}

	/**
	 * Both values come from the global user info, which must not be null here; initData checks
	 * that before calling. A null nickname leaves the name text as it was, while a missing or
	 * empty card number clears the card text.
	 */
	public void update() {
		String nickName = Global.getInstance().getUserInfo().getNickname();
		String beidouId = Global.getInstance().getUserInfo().getBeidouId();

		if (nickName != null) {
			textMineName.setText(nickName);
		}

		if (beidouId != null && !beidouId.equals("")) {
			textMineCard.setText(beidouId);
		} else {
			textMineCard.setText("");	
		}
	}

	/**
	 * setBackground below needs API 16, and this annotation keeps lint from flagging it.
	 */
	@SuppressLint("NewApi")
	public void initData() {
		if (Global.getInstance().getUserInfo() != null) {
			String avatarUrl = Global.getInstance().getUserInfo().getAvatarUrl();

			update();
			if (avatarUrl != null && !avatarUrl.equals("")) {
				// Requests the avatar at the pixel size of a 50dp square, cropped round by
				// GlideCircleTransform, with the source image cached on disk and default_photo
				// shown while loading and on error.
				Glide.with(getActivity())
				.load(avatarUrl)
				.override(DataUtil.dp2px(50, getActivity()), DataUtil.dp2px(50, getActivity()))
				.transform(new GlideCircleTransform(null, 0))
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.placeholder(R.drawable.default_photo)
				.error(R.drawable.default_photo)
				.crossFade()
				.into(imagePhoto);
			} else {
				// With no avatar URL, the default picture is set as the view background, not as
				// its image content.
				imagePhoto.setBackground(getResources().getDrawable(R.drawable.default_photo));
			}
		}
	}
	
	/**
	 * Runs on every resume and every time the fragment is shown again. The card number is set here
	 * as well as in update(), so the tab shows it even when only this method runs.
	 */
	public void updateOperations(){
		
		String beidouId = Global.getInstance().getUserInfo().getBeidouId();
		String userId = Global.getInstance().getUserInfo().getId();
		if(userId != null && !userId.equals("")){
			// The displayed number is the part of the user id before the first '#', so "12345#abc"
			// shows "12345".
			int index = userId.indexOf("#");
			String left = userId.substring(0, index);
			xinxinNumber.setText(left);
		}
		
		if (beidouId != null && !beidouId.equals("")) {
			textMineCard.setText(beidouId);
		} else {
			textMineCard.setText("");	
		}
		// Clickability and styling depend on the login mode and are applied only once the views
		// are bound.
		if(isCompleteView){
			// Outside the BeiDou login mode, every profile row gets this fragment as its listener
			// and the normal text colour, and the balance text and the location row are hidden.
			if(!Global.getInstance().getIsBeiDouLogin()){
				
				relaPhoto.setOnClickListener(this);
				relaSecurity.setOnClickListener(this);
				relaSetting.setOnClickListener(this);
				share.setOnClickListener(this);
				textMineName.setTextColor(getResources().getColor(R.color.primary_text_background));
				securityTx.setTextColor(getResources().getColor(R.color.primary_text_background));
				settingTx.setTextColor(getResources().getColor(R.color.primary_text_background));
				shareTx.setTextColor(getResources().getColor(R.color.primary_text_background));
				
				textMineCard.setTextColor(getResources().getColor(R.color.primary_text_background));
				textView1.setTextColor(getResources().getColor(R.color.primary_text_background));
				
				relaCard.setOnClickListener(this);
				remainingTx.setVisibility(View.GONE);
				relaLocation.setVisibility(View.GONE);
				locationLine.setVisibility(View.GONE);
			}else{
				// In the BeiDou login mode, the photo, security, setting, share and card rows lose
				// their listeners and turn to the hint colour, so taps on them do nothing, while
				// the balance text and the location row appear.
				relaPhoto.setOnClickListener(null);
				relaSecurity.setOnClickListener(null);
				relaSetting.setOnClickListener(null);
				share.setOnClickListener(null);

				textMineName.setTextColor(getResources().getColor(R.color.hint_text_color));
				securityTx.setTextColor(getResources().getColor(R.color.hint_text_color));
				settingTx.setTextColor(getResources().getColor(R.color.hint_text_color));
				shareTx.setTextColor(getResources().getColor(R.color.hint_text_color));
				textMineCard.setTextColor(getResources().getColor(R.color.hint_text_color));
				textView1.setTextColor(getResources().getColor(R.color.hint_text_color));

				relaCard.setOnClickListener(null);
				remainingTx.setVisibility(View.VISIBLE);
				// With a stored balance, the line reads the about_hint_text string, then the value
				// from BalanceUtil.convertDouble, then "元". A null balance leaves the earlier text
				// in place.
				String balance = Global.getInstance().getUserInfo().getBalance();
				if(balance != null) {
					String balanceStr = BalanceUtil.convertDouble(balance);
					remainingTx.setText(getActivity().getString(R.string.about_hint_text) + balanceStr + "元");
				}

				relaLocation.setVisibility(View.VISIBLE);
				locationLine.setVisibility(View.VISIBLE);
			}
		}
	}
	public boolean hidden = false;
	/**
	 * hidden records the last value passed to onHiddenChanged, and isInit turns true at the end of
	 * onActivityCreated.
	 */
	public boolean isInit = false;
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		// Switching fragments with show and hide does not call onResume, so coming back into view
		// refreshes the mode-dependent state here. Name and avatar are not reloaded on this path.
		if (!hidden) {
			updateOperations();
		}
	}
	
	/**
	 * Last share payload parsed by loadShareResult; the four share methods read it and show
	 * none_share_data when it is null.
	 */
	private ShareInfo shareInfo;
	/**
	 * Stays null until getShareData first runs and is never reset, which lets loadShareResult
	 * refetch stale share info at most once per fragment instance.
	 */
	private Request<String> mRequest_share;
	
	public void getShareData(){
		mRequest_share = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/share", RequestMethod.GET);
		// Request code 0 sends the response to the share branch of onSucceed.
		CallServer.getRequestInstance().add(getActivity(), 0, mRequest_share, this, true, false);
		
	}
	
	@Override
	public void onSucceed(int what, String response) {
		// The what value is the code given to CallServer when the request was added.
		switch (what) {
		case 0:
			loadShareResult(response);
			
			cmanager = new CacheManager();
			// The raw response is cached after the dialog step, so the next share tap reads it in
			// onClick without a network call.
			cmanager.creata("getShareInfoCacheUrl", null, response);
			break;
			// 解绑北斗卡
		case 1:
			// The card is cleared locally once the server accepts the unbind request. The whole
			// user info is then saved again as JSON under LOGIN_USER_INFO, so the cleared id is
			// kept in storage.
			textMineCard.setText("");
			Global.getInstance().getUserInfo().setBeidouId("");
			cmanager = new CacheManager();
			cmanager.creata(GlobalConstant.LOGIN_USER_INFO, null, JSON.toJSONString(Global.getInstance().getUserInfo()));
			break;
		}
	}
	@Override
	public void onFailed(int what, String url, Object tag, Exception exception,
			int responseCode, long networkMillis) {
		// Only response code 9999 is reported to the user: the exception message is read as JSON
		// and its "message" field is shown, so {"message":"busy"} gives the toast "busy". Other
		// codes show nothing, and a parse failure is only printed.
		if (responseCode == 9999) {
			try {
				JSONObject obj = new JSONObject(exception.getMessage());
				String errorMessage = obj.getString("message");
				ToastUtil.show(getActivity(), errorMessage, ToastUtil.LENGTH_LONG);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * ShareDialog calls one of these per platform button. loadShareResult supplies an
	 * implementation that forwards each call to the matching share method.
	 */
	public interface ShareInterface{
		void shareWeiXin();
		void sharePYQ();
		void shareQQ();
		void shareSinaWB();
	}
	private void loadShareResult(String response){
		try {
			// Building a JSONObject first means invalid JSON stops here with a JSONException,
			// before fastjson maps the text onto ShareInfo.
			JSONObject resultObj = new JSONObject(response);
			shareInfo = JSON.parseObject(resultObj.toString(), ShareInfo.class);
			
			if(shareInfo != null){
				// The user's stored share date and the date in the payload both go through
				// DateUtils.getDateToString and are compared below as millisecond times.
				String loginShareDateStr = Global.getInstance().getUserInfo().getShareDate();
				Date loginShareDate = DateUtils.getDateToString(loginShareDateStr);
				Date shareDate = DateUtils.getDateToString(shareInfo.getDate());
				
				
				// The dialog is shown only when the share date is on or after the user's stored
				// share date, so equal dates count as valid. Otherwise the share info is requested
				// again from the server, unless it has been requested already.
				if(shareDate.getTime() >= loginShareDate.getTime()){
					
					// The dialog forwards each platform choice to a share method, which reads
					// shareInfo as it was parsed here.
					ShareDialog as = new ShareDialog(getActivity(), new ShareInterface(){
						@Override
						public void shareWeiXin() {
							shareWeiXinMsg();
						}
						@Override
						public void sharePYQ() {
							sharePYQMsg();
						}
						@Override
						public void shareQQ() {
							shareQQMsg();
						}
						@Override
						public void shareSinaWB() {
							shareSinaWBMsg();
						}
					});
					
					as.show();
					
				}else if(mRequest_share == null){
					// Example: a stale cached payload on the first share tap triggers this
					// request. If the server's date is still earlier than the stored one,
					// onSucceed parses it again, but mRequest_share is now set, so no further
					// request goes out.
					getShareData();
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public void onClick(View v) {
		// Rows without a listener in the current mode never reach this switch, while the
		// remaining-balance and location rows keep their listener in both modes.
		switch (v.getId()) {

		// 进入头像详细界面
		case R.id.rela_ImageView_photo:
			startActivity(new Intent(getActivity(), PersonalInformationActivity.class));
			break;
			// 检查北斗余额界面
		case R.id.rela_text_remaining:
			queryBalance();
			break;
			// 解绑北斗卡界面
		case R.id.rela_bd_card:
			showUntieBdCardDialog();
			break;
			// 安全与隐私界面
		case R.id.rela_mine_security:
			startActivity(new Intent(getActivity(), SecurityActivity.class));
			break;
			// 设置
		case R.id.rela_mine_setting:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.rela_mine_share:
			// The cached share response is tried first, and the network is used only when the
			// cache has nothing under that key.
			cmanager = new CacheManager();
			String dataStr = cmanager.get("getShareInfoCacheUrl",null);
			if(dataStr != null){
				loadShareResult(dataStr);
			}else{
				getShareData();
			}
			break;
			// 位置信息
		case R.id.rela_mine_setting_wz:
			startActivity(new Intent(getActivity(), BeiDouformationActivity.class));
			break;
		}
	}

	/**
	 * 解绑北斗卡
	 */
	private void showUntieBdCardDialog() {
		// In the BeiDou login mode, a bound card leads to no dialog and no request.
		final UserInfo userInfo = Global.getInstance().getUserInfo();
		// Nothing is unbound when no card is bound; a toast is shown and the card list opens instead.
		if (userInfo.getBeidouId() == null || userInfo.getBeidouId().equals("")) {
			ToastUtil.show(getActivity(), "您没有绑定北斗卡哦", ToastUtil.LENGTH_LONG);
			startActivity(new Intent(getActivity(), BDCardNumberActivity.class));
			return;
		}
		if (!Global.getInstance().getIsBeiDouLogin()) {
			new AlertDialog(getActivity()).builder()
			.setTitle(getActivity().getString(R.string.prompt))
			.setMsg("是否解绑北斗卡")
			.setPositiveButton(getActivity().getString(R.string.bd_card_untie_text), new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The card number is read again from the captured user info when the user
					// confirms.
					untieBdCard(userInfo.getBeidouId());
				}
			})
			.setNegativeButton(getActivity().getString(R.string.to_give_up), new OnClickListener() {

				// The give-up button has no action of its own.
				@Override
				public void onClick(View v) {
					
				}
			})
			.show();
		}
	}

	/**
	 * Holds the latest unbind request; each call to untieBdCard replaces it.
	 */
	private Request<String> request_untieBdCard;
	/**
	 * 向服务器请求解绑北斗卡
	 * @param bdCardId
	 */
	private void untieBdCard(String bdCardId) {
		// Sends a PUT with the card number and isCurrent "0". Request code 1 routes success to the
		// unbinding branch of onSucceed.
		request_untieBdCard = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/navigation", RequestMethod.PUT);
		request_untieBdCard.add("number", bdCardId);
		request_untieBdCard.add("isCurrent", "0");
		CallServer.getRequestInstance().add(getActivity(), 1, request_untieBdCard, this, true, true);
	}
	/**
	 * 查询北斗余额
	 */
	private void queryBalance() {
		// Outside the BeiDou login mode the balance screen opens. Inside it, the first query of
		// the day runs directly and later ones ask for confirmation first.
		if (!Global.getInstance().getIsBeiDouLogin()) {
			startActivity(new Intent(getActivity(), BalanceActivity.class));
		} else {

			// 判断当天是否已经判断余额
			checkFirstQueryBalance();

			// The flag is read right after checkFirstQueryBalance sets it, and okBeiDouRXACK reads
			// it again when the reply comes.
			if (isFirstCheckBalance) {
				checkBalance();
			} else {
				new AlertDialog(getActivity()).builder()
				.setTitle(getActivity().getString(R.string.prompt))
				.setMsg(getActivity().getString(R.string.whether_or_not_to_continue))
				.setPositiveButton(getActivity().getString(R.string.query_text), new OnClickListener() {

					@Override
					public void onClick(View v) {
						checkBalance();
					}
				})
				.setNegativeButton(getActivity().getString(R.string.cancel), new OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				})
				.show();
			}
		}
	}
	/**
	 * 判断是否为当天第一次查询余额
	 */
	private void checkFirstQueryBalance() {
		// Example: a marker from today sets the flag false; a marker from an earlier day is
		// deleted and the flag set true; with no marker the flag is also true.
		cmanager = new CacheManager();
		String firstBalanceTime = cmanager.get("firstBalanceTime", null);
		if (firstBalanceTime != null) {
			Date firstBalanceDate = DateUtils.getDateToString(firstBalanceTime);
			if (DateUtils.isSameDate(firstBalanceDate, DateUtils.getNowSysDate())) {
				isFirstCheckBalance = false;
			} else {
				// Deleting the old marker lets okBeiDouRXACK store today's time on the next
				// successful query.
				cmanager.delete("firstBalanceTime", null);
				isFirstCheckBalance = true;
			}
		} else {
			isFirstCheckBalance = true;
		}
	}
	/**
	 * 查询余额
	 */
	private void checkBalance() {
		// When isXinXinInsufficient() reports true, a toast is shown and no query is sent.
		if (BalanceUtil.getInstance().isXinXinInsufficient()) {
			Toast.makeText(getActivity(), "您的余额不足，不能发送！", Toast.LENGTH_LONG).show();
		} else {
			BeiDouManager.getInstance().queryBalance(new BeiDouManager.BeiDouRXACK() {

				@Override
				public void okBeiDouRXACK(String content) {
					if (isFirstCheckBalance) {
						// 保存第一次查询北斗余额记录的时间
						String nowTime = DateUtils.getTimeTypeString(DateUtils.getNowSysDate());
						// This uses whatever instance cmanager holds when the reply arrives.
						// Saving the time makes later queries on the same day go through the
						// confirmation dialog.
						cmanager.creata("firstBalanceTime", null, nowTime);
					} else {
						// Only queries after the first one of the day reach this call.
						BalanceUtil.getInstance().reduceStorageBalance();
					}
					// 开启线程刷新显示
					((MainActivity) getActivity()).toastHint(content);

					// The balance text is set through runOnUiThread because Android views may only
					// be changed on the main thread. toastHint above casts the host to
					// MainActivity, so this fragment must sit in that activity.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The balance is read from the global user info at this point, after
							// the BalanceUtil step above. A null value leaves the text unchanged.
							String balance = Global.getInstance().getUserInfo().getBalance();
							if(balance != null) {
								String balanceStr = BalanceUtil.convertDouble(balance);
								remainingTx.setText(getActivity().getString(R.string.about_hint_text) + balanceStr + "元");
							}
						}
					});
				}

				// An error only shows the content through MainActivity.toastHint, and the
				// first-query marker is not saved.
				@Override
				public void errorBeiDouRXACK(String content) {
					((MainActivity) getActivity()).toastHint(content);
				}

			});
		}
	}
	
	
	/**
	 * Both are filled only in the Sina branch, where OauthHelper reports the account as
	 * authenticated.
	 */
	private SHARE_MEDIA platform = null;
	private UMShareAPI mShareAPI = null;
	
	/**
	 * Each share method posts the payload's content, title, image URL and target URL to one
	 * platform, with umShareListener reporting the result.
	 */
	private void shareWeiXinMsg(){
		
		if(shareInfo != null){
			new ShareAction(getActivity())
			.setPlatform(SHARE_MEDIA.WEIXIN)
			.setCallback(umShareListener)
			.withText(shareInfo.getContent())
			.withTitle(shareInfo.getTitle())
			.withMedia(new UMImage(getActivity(), shareInfo.getImageUrl()))
			.withTargetUrl(shareInfo.getUrl())//路径
			.share();
		}else{
			ToastUtil.show(getActivity(), getActivity().getString(R.string.none_share_data), ToastUtil.LENGTH_LONG);
		}
	}
	
	/**
	 * Same payload as shareWeiXinMsg, sent to WEIXIN_CIRCLE.
	 */
	private void sharePYQMsg(){
		if(shareInfo != null){
			new ShareAction(getActivity())
			.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
			.setCallback(umShareListener)
			.withText(shareInfo.getContent())
			.withTitle(shareInfo.getTitle())
			.withMedia(new UMImage(getActivity(), shareInfo.getImageUrl()))
			.withTargetUrl(shareInfo.getUrl())
			.share();
		}else{
			ToastUtil.show(getActivity(), getActivity().getString(R.string.none_share_data), ToastUtil.LENGTH_LONG);
		}
	}
	
	/**
	 * Same payload again, sent to SHARE_MEDIA.QQ.
	 */
	private void shareQQMsg(){
		if(shareInfo != null){
			new ShareAction(getActivity())
			.setPlatform(SHARE_MEDIA.QQ)
			.setCallback(umShareListener)
			.withText(shareInfo.getContent())
			.withTitle(shareInfo.getTitle())
			.withMedia(new UMImage(getActivity(), shareInfo.getImageUrl()))
			.withTargetUrl(shareInfo.getUrl())
			.share();
		}else{
			ToastUtil.show(getActivity(), getActivity().getString(R.string.none_share_data), ToastUtil.LENGTH_LONG);
		}
	}
	
	/**
	 * The Sina path first checks that the package "com.sina.weibo" is installed, and shows a toast
	 * otherwise.
	 */
	private void shareSinaWBMsg(){
		if (DataUtil.isAppInstalled(getActivity(), "com.sina.weibo")) {		
			// When OauthHelper reports the account as authenticated, this branch runs
			// doOauthVerify and umAuthListener only shows the outcome; no share is posted on this
			// branch.
			if (OauthHelper.isAuthenticated(getActivity(), SHARE_MEDIA.SINA)) {
				mShareAPI = UMShareAPI.get(getActivity());
				platform = SHARE_MEDIA.SINA;
				mShareAPI.doOauthVerify(getActivity(), platform, umAuthListener);
			}else{
				// This share sends no title, unlike the other three platforms.
				if(shareInfo != null){
					new ShareAction(getActivity())
					.setPlatform(SHARE_MEDIA.SINA)
					.setCallback(umShareListener)
					.withText(shareInfo.getContent())
					.withMedia(new UMImage(getActivity(), shareInfo.getImageUrl()))
					.withTargetUrl(shareInfo.getUrl())
					.share();
				}else{
					ToastUtil.show(getActivity(), getActivity().getString(R.string.none_share_data), ToastUtil.LENGTH_LONG);
				}
			}
		}else{
			ToastUtil.show(getActivity(), "您还没有安装新浪微博哦！", ToastUtil.LENGTH_LONG);
		}
	}
	
	//授权回调
		private UMAuthListener umAuthListener = new UMAuthListener(){
			
			// Each auth callback only shows a toast; nothing is stored or retried.
			@Override
			public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
				ToastUtil.show(getActivity(), "授权成功", ToastUtil.LENGTH_LONG);
			}
			
			@Override
			public void onError(SHARE_MEDIA platform, int action, Throwable t) {
				ToastUtil.show(getActivity(), "授权失败", ToastUtil.LENGTH_LONG);
			}
			
			@Override
			public void onCancel(SHARE_MEDIA platform, int action) {
				ToastUtil.show(getActivity(), "授权关闭", ToastUtil.LENGTH_LONG);
			}
		};

		//分享结果
		private UMShareListener  umShareListener = new UMShareListener(){
	       
			// Share outcomes likewise only show a success, failure or cancel toast.
			@Override
			public void onResult(SHARE_MEDIA platform) {
				ToastUtil.show(getActivity(), getActivity().getString(R.string.share_succeed_text), ToastUtil.LENGTH_LONG);
			}
			
			@Override
			public void onError(SHARE_MEDIA platform, Throwable t) {
				ToastUtil.show(getActivity(), getActivity().getString(R.string.share_lose_text), ToastUtil.LENGTH_LONG);
			}
			
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				ToastUtil.show(getActivity(), getActivity().getString(R.string.share_cancel_text), ToastUtil.LENGTH_LONG);
			}
		};
		
		//授权和分享结果回调到各自的平台。
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    // The share SDK's Log.LOG flag is switched on. The result is then passed to UMShareAPI
		    // so the auth and share callbacks reach the listeners above.
		    super.onActivityResult(requestCode, resultCode, data);
		    Log.LOG = true;
		    UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
		}


}
