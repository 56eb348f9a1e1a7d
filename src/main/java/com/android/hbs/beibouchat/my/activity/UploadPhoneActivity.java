/*
 * First step of changing the bound phone number: it shows the current number, asks the server to
 * text a verification code to it, and posts the code the user types to unbind that number. The
 * code request is tagged 1; when it succeeds, a 60-second TimeCount locks the get-code row and
 * shows the seconds left. The unbind request is tagged 0, and its reply carries a token that is
 * handed to NewPhoneActivity before this screen closes. Both replies arrive in onSucceed and
 * onFailed, which switch on that tag.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhoneActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator, HttpListener<String> {

    private HbsHeader mTitle;

    private Button butNext;
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * Http请求解绑原手机号
     */
    private Request<String> mRequest_oldPhone;
    private TextView textPhone;
    private EditText editCode;
    private RelativeLayout relaPrompt;
    private LinearLayout relaGetCode;
    private TextView textGetCode;
    /**
     * A single timer is built in onCreate and started again after each successful code request.
     */
    private TimeCount time;
    /**
     * Shared by the get-code row and the next button; it dispatches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.rela_getcode://获取验证码
                    getCode();
                    break;
                case R.id.but_next://下一步
                    // Only empty input is rejected; any other text is sent as typed.
                    if (!editCode.getText().toString().equals("")) {
                        unbundlingOldPhone();
                    } else {
                        ToastUtil.show(mContext, mContext.getString(R.string.please_enter_the_code), ToastUtil.LENGTH_LONG);
                    }
                    break;

                default:
                    break;
            }
        }
    };
    private Request<String> request_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setSecondaryProgress(0);
        setContentView(R.layout.bd_upload_phone_activity);
        mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
        mTitle.create(this, this);
        setImmerseLayout(findViewById(R.id.head_title_bar_il));
        textPhone = (TextView) findViewById(R.id.text_phone);
        editCode = (EditText) findViewById(R.id.edit_code);
        butNext = (Button) findViewById(R.id.but_next);
        relaPrompt = (RelativeLayout) findViewById(R.id.rela_prompt);
        relaGetCode = (LinearLayout) findViewById(R.id.rela_getcode);
        textGetCode = (TextView) findViewById(R.id.code_text);
        // Without user info the phone view stays empty, and getCode, which reads the number back
        // from this view, then sends an empty phone.
        if (Global.getInstance().getUserInfo() != null) {
            textPhone.setText(Global.getInstance().getUserInfo().getPhone());
        }

        // A 60000 ms total with a 1000 ms interval gives about sixty ticks, one per second.
        time = new TimeCount(60000, 1000);

        relaGetCode.setOnClickListener(clickListener);
        butNext.setOnClickListener(clickListener);
    }

    /**
     * Http请求解绑原手机号
     */
    private void unbundlingOldPhone() {
        mRequest_oldPhone = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/unwrap", RequestMethod.POST);
        // The typed code is sent under the key "verfication", spelled as the request expects.
        mRequest_oldPhone.add("verfication", editCode.getText().toString());
        CallServer.getRequestInstance().add(mContext, 0, mRequest_oldPhone, this, true, true);
    }

    public void getCode() {
        request_code = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/verificationCode", RequestMethod.GET);
        request_code.add("phone", textPhone.getText().toString());
        CallServer.getRequestInstance().add(mContext, 1, request_code, this, true, true);
    }

    @Override
    public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
        obj.style = 552;
        obj.mTitle = mContext.getString(R.string.security_update_phone);
        obj.mRightStr = "";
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
            case HbsHeader.LEFT_ID:
                finish();
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onSucceed(int what, String string) {
        switch (what) {
            case 0:
                try {
                    JSONObject object = new JSONObject(string);
                    // If the reply lacks "token" or is not JSON, the exception is printed and the
                    // user stays on this screen.
                    String token = object.getString("token");
                    Intent intent = new Intent(mContext, NewPhoneActivity.class);
                    intent.putExtra("token", token);
                    startActivity(intent);
                    // Closing here means going back from NewPhoneActivity does not return to this
                    // step.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                // The countdown starts only after the server confirms the code was sent. If the
                // request fails, the row stays clickable.
                time.start();
                relaPrompt.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Same handling as the settings screen: for code 9999 the exception message is read as
        // JSON and its "message" is shown. Other codes show nothing.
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

    /**
     * Inner, non-static class, because it updates the activity's views on each tick and when it
     * finishes.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            textGetCode.setText(mContext.getString(R.string.to_obtain));
            textGetCode.setTextColor(getResources().getColor(R.color.select_btn_background));
            // Unlocks the get-code row only when the full countdown has run out.
            relaGetCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Locking is repeated on every tick, and CountDownTimer ticks once right after start,
            // so the row is locked at once. For example, 42000 ms left shows the label followed by
            // "(42s)".
            relaGetCode.setClickable(false);
            textGetCode.setText(mContext.getString(R.string.security_get_code) + "(" + millisUntilFinished / 1000 + "s" + ")");
            textGetCode.setTextColor(getResources().getColor(R.color.tint_text_background));
        }
    }
}
