/*
 * Lets the user change the phone number of the logged-in account by first requesting a
 * verification code and then submitting the number with that code. Tapping the get-code row sends
 * the typed phone in a GET. When that succeeds, a 60-second countdown disables the row and shows
 * the seconds left. Submit POSTs the phone, the code and the token passed in through the launching
 * Intent. On success the new number is written to the global user info, the cached user JSON and
 * the "login_info" preferences, then the screen closes. Both requests report to onSucceed and
 * onFailed, told apart by the what codes 0 and 1.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

/**
 * 新手机页面
 */
public class NewPhoneActivity extends BaseActivity implements HbsHeader.OnChildClickedListener,HbsHeader.TitleCreator,HttpListener<String>{
    private HbsHeader mTitle;
    private Context mContext;
    private EditText editPhone,editCode;
    private TextView textCode ;
    private Button butSubmit;
    private LinearLayout relaGetCode;
    /**
     * Taken from the "token" Intent extra and sent with the modify request. It is null when the
     * extra is absent.
     */
    String token ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSecondaryProgress(0);
        setContentView(R.layout.bd_new_phone_activity);
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        editPhone = (EditText) findViewById(R.id.edit_phone);
        editCode = (EditText) findViewById(R.id.edit_code);
        textCode = (TextView)findViewById(R.id.code_text);
        butSubmit = (Button) findViewById(R.id.but_submit);
        relaGetCode = (LinearLayout) findViewById(R.id.rela_getcode);
        token = getIntent().getStringExtra("token");
        // 60000 ms in total, ticking every 1000 ms, so the label counts down from about 60s. The
        // timer is created once and started only after a code request succeeds.
        time = new TimeCount(60000, 1000);
        relaGetCode.setOnClickListener(clickListener);
        butSubmit.setOnClickListener(clickListener);
        
    }
   
    /**
     * 上传新手机号
     */
    private Request<String> request_newPhone;
    private void uploadPhone(String phone,String verification) {
	request_newPhone = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/modifyPhone",RequestMethod.POST);
	request_newPhone.add("phone", phone);
	// The code goes under the key "verfication"; that key string must match what the server reads.
	request_newPhone.add("verfication", verification);
	request_newPhone.add("token", token);
	// what 0 tells onSucceed that this is the modify request, which saves the new number.
	CallServer.getRequestInstance().add(mContext, 0, request_newPhone, this, true, true);
    }
    /**
     * 获取验证码
     */
    private Request<String> request_code;
    private void getCode() {
	request_code = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/verificationCode", RequestMethod.GET);
	// The phone field is read at click time and sent even when empty; there is no local check.
	request_code.add("phone",editPhone.getText().toString());
	// what 1 marks the code request, whose success starts the countdown.
	CallServer.getRequestInstance().add(mContext, 1, request_code, this, true, true);
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
	@Override
	public void onClick(View view) {
	    switch (view.getId()) {
		case  R.id.rela_getcode:
		 getCode();
		break;

		case  R.id.but_submit:
		    // 判断 ，提交；
		String phone = editPhone.getText().toString();
		String verification = editCode.getText().toString();
		// Submit does nothing, with no message, unless both the phone and the code fields are
		// non-empty.
		if (phone != null && !phone.equals("")) {
		    if (verification != null && !verification.equals("")) {
			uploadPhone(phone,verification);
		    }
		}
		break;

	    default:
		break;
	    }
	}
    };
    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 552;
        obj.mTitle = mContext.getString(R.string.new_phone);
        obj.mRightStr = "";
        obj.mListener = this;
    }

    @Override
    public void getTitle(HbsHeader title) {
    }

    @Override
    public boolean OnChildClick(View v) {
        switch ((Integer) v.getTag()) {
        	case HbsHeader.LEFT_ID:
        	    finish();
        	    break;
        }
        return false;
    }
    
    
    private TimeCount time ;

    class TimeCount extends CountDownTimer {        
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔        
        }    
        @Override        
        public void onFinish() {//计时完毕时触发            
        	// Restores the get-code label and its colour, and makes the row tappable again, once
        	// the full time has run.
        	textCode.setText(mContext.getString(R.string.to_obtain)); 
        	textCode.setTextColor(getResources().getColor(R.color.select_btn_background));
    		relaGetCode.setClickable(true);
        }    
        @Override        
        public void onTick(long millisUntilFinished){//计时过程显示            
        	// The row is disabled on every tick so no second code can be requested during the
        	// countdown. Example: with 42300 ms left the label ends in "(42s)", because integer
        	// division drops the remainder.
        	relaGetCode.setClickable(false);
        	textCode.setText(mContext.getString(R.string.security_get_code) + "("+millisUntilFinished / 1000 +"s"+")");   
        	textCode.setTextColor(getResources().getColor(R.color.tint_text_background));
        }
    }
    @Override
    public void onSucceed(int what, String string) {
	switch (what) {
	case 0:  //修改手机号成功后返回的数据
	    // The phone field is read again when the response arrives, so the stored number is
	    // whatever the field holds at that moment.
	    Global.getInstance().getUserInfo().setPhone(editPhone.getText().toString());
	    // Rewrites the cached user info JSON so the new number is kept across restarts.
	    new CacheManager().creata(GlobalConstant.LOGIN_USER_INFO, null, JSON.toJSONString(Global.getInstance().getUserInfo()));
	    // commit writes the preference synchronously, so it is saved before finish.
	    getSharedPreferences("login_info", MODE_PRIVATE).edit().putString("phoneNum", editPhone.getText().toString()).commit();
	    finish();
	    break;
	case 1: //获取验证码成功
	    time.start();
	    break;
	default:
	    break;
	}
    }
	@Override
	public void onFailed(int what, String url, Object tag, Exception exception,
			int responseCode, long networkMillis) {
		// Only responseCode 9999 shows a toast. Other failures, including a failed code request,
		// show nothing and leave the countdown unstarted.
		if (responseCode == 9999) {// servicer error
			ToastUtil.show(
					mContext,
					"服务器返回错误：\n" + exception.getMessage(),
					ToastUtil.LENGTH_LONG);
		}
	}
	
}
