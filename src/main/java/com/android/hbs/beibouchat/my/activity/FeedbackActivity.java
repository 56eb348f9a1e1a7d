/*
 * Collects free-text feedback and posts it to the server as a single "text" parameter. initViews
 * wires up the input. A 150-character limit watcher updates the counter label, and a second
 * watcher enables the submit button only while the field is non-empty. Both the keyboard action
 * and the button run the same empty check before calling submitFeedback. The request reports back
 * through onSucceed, which thanks the user and closes the screen, or through onFailed; the
 * header's left button closes the screen without sending.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.DeleteEditText;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.MaxLengthWatcher;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

/**
 * The activity is its own header callback and its own HTTP listener, so it receives both the
 * header clicks and the request results.
 */
public class FeedbackActivity extends BaseActivity implements HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator,
        HttpListener<String>{
	private Context mContext;
	private HbsHeader mTitle;
	private DeleteEditText deleteEditText;
	private TextView editTv;
	private EditText editEt;
	private Button submitBtn;
	/**
	 * Holds the latest feedback request; each submit builds a new one and replaces it.
	 */
	private Request<String> request_feed;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features once content is added. The layout's header bar is used instead of the system
		// title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setSecondaryProgress(0);
		setContentView(R.layout.bd_feedback_activity);
		initViews();
	}

	private void initViews() {
		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		// Passing this twice makes the activity both title creator and click listener, so
		// createTitleObj supplies the header text and OnChildClick receives its clicks.
		mTitle.create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));

		deleteEditText = (DeleteEditText) findViewById(R.id.text_edit_et);
		editTv = (TextView) findViewById(R.id.text_edit_hint_tv);
		editEt = deleteEditText.getEditText();
		submitBtn = (Button) findViewById(R.id.submit_btn);
		// Runs the same non-empty check as submit, so sending from the keyboard with an empty
		// field shows the prompt toast instead of a request.
		deleteEditText.setEditorActionListener(new DeleteEditText.YLEditorActionListener() {
			@Override
			public void onEditorAction() {
				String editResult = editEt.getText().toString();
				if(!(editResult.equals("") || (editResult ==""))){
					submitFeedback(editResult);
				}else{
					ToastUtil.show(mContext, getString(R.string.please_enter_your_precious_opinions),
							ToastUtil.LENGTH_LONG);
				}
			}
		});	
		editEt.setSingleLine(false);// 多行显示
		setEditHint("", mContext.getString(R.string.can_only_input_150));
		// The limit watcher is given the widget and the counter label; the label is set to 0/150
		// below to match the empty field.
		editEt.addTextChangedListener(new MaxLengthWatcher(150, deleteEditText, editTv));
		ViewGroup.LayoutParams lp=editEt.getLayoutParams();
		// A fixed 600-pixel height with 8 to 10 lines and top gravity gives a multi-line box whose
		// text starts at the top rather than the vertical centre.
		lp.height = 600;
		editEt.setLayoutParams(lp);
		editEt.setMinLines(8);
		editEt.setMaxLines(10);
		editEt.setGravity(Gravity.TOP);
		editTv.setText("0/150");
		// Starts disabled; the watcher added by feedbackTextChanged enables it once text is
		// entered.
		submitBtn.setEnabled(false);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 提交数据到服务器
				submit();
			}
		});
		feedbackTextChanged();
	}
	/**
	 * Uses editStr as the hint when it is non-empty, otherwise hintStr; initViews passes "", so
	 * the hint is always the 150-character message.
	 */
	private void setEditHint(String editStr,String hintStr){
		
		if (editStr != null && !editStr.equals("")){
			editEt.setHint(editStr);
		}else{
			editEt.setHint(hintStr);
		}
	}
	public void submit(){
		String editResult = editEt.getText().toString();
		if(!(editResult.equals("") || (editResult ==""))){
			submitFeedback(editResult);
		}else{
			ToastUtil.show(mContext, getString(R.string.please_enter_your_precious_opinions),
					ToastUtil.LENGTH_LONG);
		}
	}

	/**
	 * The request is queued with what 0, but onSucceed and onFailed here do not branch on it.
	 */
	private void submitFeedback(String suggestion) {
		request_feed  = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/suggestion", RequestMethod.POST);
		request_feed.add("text",suggestion);
		CallServer.getRequestInstance().add(mContext, 0,request_feed, this, true, true);
	}
	private void feedbackTextChanged(){
		editEt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// Rechecks the whole field after every change: any non-empty text, even a single
			// space, enables the button with the checked background, and clearing the field
			// restores the gray disabled state.
			public void afterTextChanged(Editable edit) {
				String editResult = editEt.getText().toString();
				if (editResult != null && !editResult.equals("")){
					submitBtn.setBackgroundResource(R.drawable.bd_button_checked);
					submitBtn.setEnabled(true);
				}else{
					submitBtn.setBackgroundResource(R.drawable.gray_button_nor);
					submitBtn.setEnabled(false);
				}
			}
		});
	}
	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = mContext.getString(R.string.feedback_text);
		obj.mListener = this;
	}
	@Override
	public void getTitle(HbsHeader title) {
		this.mTitle = title;
	}
	@Override
	public boolean OnChildClick(View v) {
		// Header children carry an Integer tag; only LEFT_ID is handled, and the method always
		// returns false.
		int tag = (Integer) v.getTag();
		switch (tag) {
			case HbsHeader.LEFT_ID:
				finish();
				break;
		}
		return false;
	}
	@Override
	public void onSucceed(int what, String result) {
		// Both thank-you messages are wrapped in line breaks in one long toast, and the screen
		// closes right after.
		ToastUtil.show(mContext,"\n "+mContext.getString(R.string.thanks_your_opinions)+"\n "
				+mContext.getString(R.string.will_respond_to_your_feedback)+"\n ",ToastUtil.LENGTH_LONG);
		finish();
	}
	@Override
	public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
		// Only a responseCode of 9999 produces a toast, showing the exception message; any other
		// failure leaves the screen open with no message.
		if(responseCode==9999){
			ToastUtil.show(mContext, "服务器返回错误：\n"+exception.getMessage(),ToastUtil.LENGTH_LONG);		
		}
	}
}
