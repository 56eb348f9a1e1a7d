/*
 * Runs phone-number login with an SMS code: the code button requests a code and starts a 60-second
 * countdown, and the login button posts phone, code and device id. A successful login triggers the
 * blacklist and friend-list downloads; toMain counts the three responses through the shared
 * answeredRequests field and opens MainActivity only once all three have arrived. Any failure
 * resets that counter and cancels the pending login-related requests. The login button is enabled
 * only while the agreement is ticked and the code field is non-empty, driven by both the click
 * listener and a TextWatcher.
 */
package com.android.hbs.beibouchat.im.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.dialog.WaitDialog;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.model.BdCardInfo;
import com.android.hbs.beibouchat.im.model.IMFriendInfo;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.activity.CommunicationProtocolActivity;
import com.android.hbs.beibouchat.my.model.BlackListInfo;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.CharacterParser;
import com.android.hbs.beibouchat.utils.HanziToPinyin;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beibouchat.utils.VerificationUtils;
import com.android.hbs.beibouchat.utils.WxPayOrderUtil;
import com.android.hbs.beidouchat.im.R;
import com.umeng.analytics.MobclickAgent;
import com.yolanda.cache.CacheManager;
import com.yolanda.db.DhDB;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own HTTP callback for every request, using the integer "what" codes 9888 (code),
 * 8888 (login), 2 (blacklist), 3 (friends) and 4 (card upload) to route responses in onSucceed.
 */
public class LoginActivity extends BaseActivity implements HttpListener<String>,HbsHeader.OnChildClickedListener,HbsHeader.TitleCreator {
    public static final int REQUEST_CODE_SETNICK = 1;
    private HbsHeader mTitle;
	private EditText editCode, phone;
    private LinearLayout getCode,commLinear;
    private TextView getCodeText;
    private TextView communicationText;
    private ImageView unselectImg, selectImg;
    private Button loginBtn;
    private WaitDialog mWaitDialog;
    private String loginCode;
    private Context context;

    // 当前登录的用户
    public static String USER_PHONE = "userPhone";
    private String userPhone;
    /**
     * Countdown that blocks repeated code requests; started only from the 9888 success branch.
     */
    private TimeCount time;

    private boolean isChatAllHistoryFragment = false;
    private boolean autoLogin = false;

    private CacheManager cmanager;
    private Request<String> mRequest_code;
    private Request<String> mRequest_login;
    private Request<String> mRequest_addCard;
    private Request<String> mRequest_contact;
    private Request<String> request_blackList;
    TelephonyManager tm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bd_login_activity);
		initViews();
	}

    @Override
    public void createTitleObj(Context context,HbsHeader.TitleObjects obj) {
        obj.style=544;
        obj.mTitle=getString(R.string.login);
        obj.mListener=this;
    }

    @Override
    public void getTitle(HbsHeader title) {
        mTitle=title;
    }

    @Override
    public boolean OnChildClick(View v) {
        return false;
    }

	private void initViews() {
        mTitle=(HbsHeader)findViewById(R.id.head_title_bar);
        mTitle.create(this,this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
		phone = (EditText) findViewById(R.id.edit_phone);
		editCode = (EditText) findViewById(R.id.edit_code);
        getCode = (LinearLayout) findViewById(R.id.rela_getcode);
        commLinear = (LinearLayout)findViewById(R.id.linear_communication);
        getCodeText = (TextView)findViewById(R.id.code_text);
        loginBtn = (Button) findViewById(R.id.but_login);
		communicationText = (TextView) findViewById(R.id.text_60_content);
        // Prefills the phone field with the number that saveAccount stored after the last
        // successful login, or an empty string the first time.
        SharedPreferences preferences = getSharedPreferences("login_info", 0);
        String phoneNum = preferences.getString("phoneNum", "");
        phone.setText(phoneNum);
        // 60000 ms total with 1000 ms ticks, so the label counts down roughly from 59 to 0
        // seconds.
        time = new TimeCount(60000, 1000);
		loginBtn.setOnClickListener(listener);
        getCode.setOnClickListener(listener);
        communicationText.setOnClickListener(listener);
        commLinear.setOnClickListener(listener);
		selectImg = (ImageView) findViewById(R.id.selected_ImageView);
		unselectImg = (ImageView) findViewById(R.id.unselected_ImageView);
        // Starts disabled; only the agreement toggle or the code TextWatcher can enable it.
        loginBtn.setEnabled(false);
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        verificationCodeTextChanged();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves the whole task to the background instead of finishing, and the event is
        // reported as handled.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rela_getcode:
				String phoneStr = phone.getText().toString();
				// An empty number shows a hint and leaves the switch; an invalid one shows a
				// different hint and no request is sent.
				if (phoneStr == null || phoneStr.equals("")) {
                    ToastUtil.show(context, context.getString(R.string.please_enter_phone),ToastUtil.LENGTH_LONG);
                    break;
				}
				if (!VerificationUtils.isPhone(phoneStr)) {
                    ToastUtil.show(context,context.getString(R.string.please_enter_phone_true),ToastUtil.LENGTH_LONG);
					return;
				}

				getCode(phoneStr);
				return;
			case R.id.but_login:
                // Empty phone or code fields exit silently, with no toast, before the format check
                // runs.
                if(phone.getText().toString() == null || phone.getText().toString().equals("")){
                    break;
                }
                if(editCode.getText().toString() == null || editCode.getText().toString().equals("")){
                    break;
                }
                if (!VerificationUtils.isPhone(phone.getText().toString())) {
                    ToastUtil.show(context,context.getString(R.string.please_enter_phone_true),ToastUtil.LENGTH_LONG);
                    return;
                }

				login();
                return;
            case R.id.linear_communication:
                // Toggles the agreement tick. Unticking always disables login; ticking enables it
                // only when both phone and code already hold text.
                if (selectImg.getVisibility() == View.VISIBLE) {
                    selectImg.setVisibility(View.GONE);
                    unselectImg.setVisibility(View.VISIBLE);
                    loginBtn.setBackgroundResource(R.drawable.gray_button_nor);
                    loginBtn.setEnabled(false);
                } else {
                    selectImg.setVisibility(View.VISIBLE);
                    unselectImg.setVisibility(View.GONE);
                    if(phone.getText().toString() != null && !phone.getText().toString().equals("")
                            && editCode.getText().toString() != null && !editCode.getText().toString().equals("")){
                        loginBtn.setBackgroundResource(R.drawable.bd_button_checked);
                        loginBtn.setEnabled(true);
                    }

                }

                break;
            case R.id.text_60_content:
                // Opens the agreement text; this does not change the tick state.
                startActivity(new Intent(LoginActivity.this, CommunicationProtocolActivity.class));

                break;
			default:
				break;
			}

		}
	};




    private void getCode(String phoneStr){
        // The phone is sent as a query parameter; the response is only used to start the
        // countdown, its body is not read.
        mRequest_code = NoHttp.createStringRequest("http://chat.example:10009/dipper/api/v1/verificationCode", RequestMethod.GET);
        mRequest_code.add("phone", phoneStr);
        CallServer.getRequestInstance().add(context, 9888, mRequest_code, this, true, true);
    }


    private void login(){
        // Local user and blacklist tables are cleared before the request, so earlier data is gone
        // even if this login then fails.
        DhDB.getInstance().deleteAll(IMUser.class);
        DhDB.getInstance().deleteAll(BlackListInfo.class);
        mWaitDialog = new WaitDialog(context, getString(R.string.the_login_status));
        // The dialog cannot be dismissed by the user; only toMain after three responses or
        // onFailed closes it.
        mWaitDialog.setCancelable(false);
        mWaitDialog.show();
        // Resets the response counter so toMain waits for login, blacklist and friend list from
        // this attempt.
        answeredRequests=0;
        userPhone = phone.getText().toString();
        loginCode = editCode.getText().toString();
        mRequest_login = NoHttp.createStringRequest("http://chat.example:10009/dipper/api/v1/login", RequestMethod.POST);
        mRequest_login.add("phone", userPhone);
        mRequest_login.add("verification", loginCode);
        mRequest_login.add("deviceId", tm.getDeviceId());
        mRequest_login.add("platfrom", "android");
        CallServer.getRequestInstance().add(context, 8888, mRequest_login, this, true, false);
    }


    private void addBdCard(BdCardInfo bdCardInfo){
        mRequest_addCard = NoHttp.createStringRequest("http://chat.example:10009/dipper/api/v1/navigation", RequestMethod.POST);
        mRequest_addCard.add("remark", bdCardInfo.getRemark());
        mRequest_addCard.add("number", bdCardInfo.getNumber());
        mRequest_addCard.add("isCurrent", bdCardInfo.getIsCurrent());
        // Sent with code 4, which onSucceed ignores via its default branch; failures still reach
        // onFailed.
        CallServer.getRequestInstance().add(context, 4, mRequest_addCard, this, true, false);
    }



    // 计时器
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Kept non-clickable on every tick so the code cannot be requested again until
            // onFinish.
            getCode.setClickable(false);
            // Whole seconds are shown by integer division, e.g. 42750 ms left gives "42s" followed
            // by the suffix string.
            getCodeText.setText(millisUntilFinished / 1000+ "s" + context.getString(R.string.to_obtain_after));
        }

        @Override
        public void onFinish() {
            getCodeText.setText(context.getString(R.string.to_obtain));
            // Re-enables the code button once the 60 seconds have elapsed.
            getCode.setClickable(true);
        }
    }

	@Override
	public void onSucceed(int what, String response) {
		switch (what) {
			case 9888:
                time.start();
                break;

            case 8888:
                if(mWaitDialog != null && mWaitDialog.isShowing()){
                    mWaitDialog.setMessage(getString(R.string.update_the_friends_list));
                }
                // loginResult queues the blacklist and friend-list requests; toMain then counts
                // the login response as the first of three.
                loginResult(response);
                toMain();
                break;
            case 2:
                if(mWaitDialog != null && mWaitDialog.isShowing()){
                    mWaitDialog.setMessage(getString(R.string.update_the_friends_list));
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The "data" value is cast straight to a JSONArray and converted to
                    // BlackListInfo objects with fastjson.
                    JSONArray resultJarray = (JSONArray) jsonObject.get("data");
                    List<BlackListInfo> blackList = JSON.parseArray(resultJarray.toString(), BlackListInfo.class);
                    FriendsListManager.getInstance().loadBlackList(blackList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a JSONException, so a malformed body still advances the counter
                // and does not stall the login.
                toMain();
                break;
            case 3:
                if(mWaitDialog != null && mWaitDialog.isShowing()){
                    mWaitDialog.setMessage(getString(R.string.update_the_friends_list));
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Friends pass through filledData so each gets an index letter before the
                    // manager stores them.
                    List<IMFriendInfo> friends = JSON.parseArray(jsonObject.get("data").toString(), IMFriendInfo.class);
                    FriendsListManager.getInstance().loadFriendList(filledData(friends));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                toMain();
                break;

			default:
				break;
		}
	}

    boolean isLoginOK = false;
    /**
     * Counts successful responses from login (8888), blacklist (2) and friend list (3); reset to 0
     * in login and onFailed.
     */
    int answeredRequests = 0;
	private void toMain(){
        answeredRequests++;
        // Only the third response proceeds; the first two just increment. Example: login, then
        // friends, then blacklist gives counts 1, 2, 3, and MainActivity starts on the blacklist
        // response.
        if(answeredRequests == 3){
            if(mWaitDialog != null && mWaitDialog.isShowing()){
                mWaitDialog.dismiss();
            }
            ConversationManager.getInstance().loadAllConversations();
            FriendsListManager.getInstance().getStranger();
            // 终端上添加的北斗卡提交到服务器
            cmanager = new CacheManager();
            // Cards queued locally while offline are stored as a JSON array under "addBdCardInfo";
            // each is posted, and the entry is deleted right after queuing, whatever each upload's
            // result.
            String addCards = cmanager.get("addBdCardInfo", null);
            if (addCards != null) {
                for (BdCardInfo card : JSON.parseArray(addCards, BdCardInfo.class)) {
                    addBdCard(card);
                }
                cmanager.delete("addBdCardInfo", null);
            }
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
        }

    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Any failure, whichever request it belongs to, resets the counter, closes the dialog and
        // cancels the login, blacklist and friend-list requests, so a new login starts from zero.
        answeredRequests = 0;
        if(mWaitDialog != null && mWaitDialog.isShowing()){
            mWaitDialog.dismiss();
        }
        if(mRequest_login != null){
            mRequest_login.cancel(true);
        }

        if(request_blackList != null){
            request_blackList.cancel(true);
        }

        if(mRequest_contact != null){
            mRequest_contact.cancel(true);
        }

        // For response code 9999 the exception message is parsed as JSON and its "message" field
        // is shown; if that parse fails only a stack trace is printed.
        if(responseCode == 9999){
            try {
                JSONObject jsonObject = new JSONObject(exception.getMessage());
                String errMessage = jsonObject.getString("message");
                ToastUtil.show(context, errMessage,ToastUtil.LENGTH_LONG);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sets each friend's index letter in place and returns the same list.
     */
    private List<IMFriendInfo> filledData(List<IMFriendInfo> friends) {
        for (IMFriendInfo imf : friends) {
            // An empty name gets "#" directly, so the substring calls below never see an empty
            // string.
            if (imf.getName().equals("")) {
                imf.setFirstLetter("#");
                continue;
            }
            String pinyin = CharacterParser.getInstance().getSpelling(imf.getName());
            // Takes the first converted entry for the name's first character and keeps its first
            // letter in upper case.
            String headerName = HanziToPinyin.getInstance().get(imf.getName().substring(0, 1)).get(0).target.substring(0, 1).toUpperCase();
            String sortString = pinyin.substring(0, 1).toUpperCase();
            char header = headerName.toLowerCase().charAt(0);
            // Only a header letter A–Z earns an alphabetical group; e.g. a header "1" fails the
            // match and gives "#". A match uses the first letter of CharacterParser's full
            // spelling, upper-cased, so a spelling starting "zh" gives "Z".
            if (headerName.matches("[A-Z]")) {
                if (header >= 'a' && header <= 'z') {
                    if (Character.isDigit(headerName.charAt(0))) {
                        imf.setFirstLetter("#");
                    } else {
                        imf.setFirstLetter(sortString.toUpperCase());
                    }
                }else {
                    imf.setFirstLetter("#");
                }
            }else {
                imf.setFirstLetter("#");
            }
        }

        return friends;
    }


    public void loginResult(String response) {
        // The whole login response body is mapped onto UserInfo; its id and phone feed the
        // follow-up requests and the saved state below.
        UserInfo userinfo = JSON.parseObject(response, UserInfo.class);
        request_blackList = NoHttp.createStringRequest("http://chat.example:10009/dipper/api/v1/blackList", RequestMethod.GET);
        // The blacklist request carries no user parameter; its response returns to onSucceed with
        // code 2.
        CallServer.getRequestInstance().add(this, 2, request_blackList, this, true, false);
        mRequest_contact = NoHttp.createStringRequest("http://chat.example:10009/dipper/api/v1/friendList", RequestMethod.GET);
        // The friend list is keyed by the logged-in user's id and answers with code 3.
        mRequest_contact.add("imUserId", userinfo.getId());
        CallServer.getRequestInstance().add(this, 3, mRequest_contact, this, true, false);
        Global.getInstance().setUserInfo(userinfo);
        Global.getInstance().setIsLogin(true);
        Global.loginUserPhone = userinfo.getPhone();
        // Stores the phone that initViews reads next time to prefill the field.
        saveAccount(userinfo.getPhone());
        CacheManager cmanager = new CacheManager();
        // Caches the raw login JSON under GlobalConstant.LOGIN_USER_INFO.
        cmanager.creata(GlobalConstant.LOGIN_USER_INFO, null,response);
        MobclickAgent.onProfileSignIn(userinfo.getId());
        WxPayOrderUtil.getCacheWxPayOrderId(context);

    }




    private void saveAccount(String phoneStr) {
        // Uses the same "login_info" file and "phoneNum" key that initViews reads, written
        // synchronously with commit.
        SharedPreferences preferences = getSharedPreferences("login_info", 0);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("phoneNum", phoneStr);
        edit.commit();
    }


    private void verificationCodeTextChanged() {
        editCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable edit) {
                final String verificationCode = editCode.getText().toString();
                // Enables login only when the code field has text and the agreement tick is
                // visible; phone edits do not re-run this check.
                if (verificationCode != null && !verificationCode.equals("") && selectImg.getVisibility() == View.VISIBLE) {
                    loginBtn.setBackgroundResource(R.drawable.bd_button_checked);
                    loginBtn.setEnabled(true);
                }else {
                    loginBtn.setBackgroundResource(R.drawable.gray_button_nor);
                    loginBtn.setEnabled(false);
                }

            }

        });
    }

}
