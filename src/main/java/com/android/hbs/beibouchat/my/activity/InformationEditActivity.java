/*
 * Edits either the user's own nickname or a friend's remark, chosen by the "editType" intent
 * extra, and returns the new value to the caller as "editResult". initViews reads the extras and
 * fills the field, and a 16-unit limit watcher keeps the counter label current. The header's right
 * button sends a PUT to the profile endpoint (request what 0) for a changed nickname, or to the
 * friend endpoint (what 1) for a changed remark. onSucceed uses that what value to update either
 * the cached login user info or the friends list before finishing.
 */
package com.android.hbs.beibouchat.my.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.widget.DeleteEditText;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.MaxLengthWatcher;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

/**
 * 次模块的功能：
 * 1、名字修改
 * 2、备注修改
 * 3、修改后结果上传
 * 
 *
 */
public class InformationEditActivity extends BaseActivity implements HbsHeader.OnChildClickedListener,
	HbsHeader.TitleCreator,HttpListener<String>{

    private Context mContext;
	private HbsHeader mTitle;
	private DeleteEditText deleteEditText;
	private TextView textTv;
	private EditText editEt;
	private String editType;		//判断进行哪一项修改（remark/nickname）
	private String editContent;
	private String titleStr;  //标题
	private String remark;  //备注名
	private String userid = null; //用户ID
	/**
	 * The text passed in as "editStr". It becomes the initial field text and, for a nickname, the
	 * value that OnChildClick compares against to decide whether anything changed.
	 */
	String editStr;
	private Request<String> mRequest_name;
	private Request<String> mRequest_remark;
	/**
	 * Used by onTouchEvent to hide the soft keyboard.
	 */
	InputMethodManager manager;
	private CacheManager cmanager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setSecondaryProgress(0);
	    setContentView(R.layout.bd_profession_my_edit_item);
		
		initViews();;
	}

	private void initViews() {
		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		mTitle.create(this, this);	
		setImmerseLayout(findViewById(R.id.head_title_bar_il));
		deleteEditText = (DeleteEditText) findViewById(R.id.profession_edit_et);
		textTv = (TextView) findViewById(R.id.profession_edit_tv);
		manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

		// Callers must pass editType as "remark" or "nickname". A switch on a null String throws a
		// NullPointerException, and any other value leaves titleStr and editContent unset.
		editStr = getIntent().getStringExtra("editStr");
		editType = getIntent().getStringExtra("editType"); //判断进行哪一项修改 (remark/nickname)
		remark = getIntent().getStringExtra("remark");
		userid = getIntent().getStringExtra("userid");
		editEt = deleteEditText.getEditText();
		editEt.setFocusable(true);
		editEt.requestFocus();
		// For a remark, setEditHint below replaces this text with the remark whenever the remark
		// is non-empty.
		editEt.setText(editStr);
		switch (editType) {
		case "remark":
			titleStr=mContext.getString(R.string.bdcard_note);
			editContent = remark;
			break;
		case "nickname":
			titleStr=mContext.getString(R.string.edit_the_name);
			editContent = editStr;
			break;
		default:
			break;
		}
		setEditHint(editContent,mContext.getString(R.string.can_only_input_16));
		if((editContent == null) || editContent.equals("")){
			textTv.setText("0/16");
		}else{
			// The counter shows half of getCharacterNum, rounded up, where a Chinese character
			// weighs 2 and an ASCII character 1. For example, "abc" gives 3, so (3-1)/2+1 = 2 and
			// the label reads "2/16"; "中文" gives 4, so (4-1)/2+1 = 2 as well.
			textTv.setText(new StringBuilder()
			.append((getCharacterNum(editContent)-1)/2+1).append("/16").toString());
		}
		textTv.setInputType(InputType.TYPE_CLASS_TEXT);
		editEt.addTextChangedListener(new MaxLengthWatcher(16, deleteEditText, textTv));		
	}

	/**
	 * The edit is sent under a parameter named by editType, so a nickname edit posts
	 * nickname=<text>. Using what 0 routes the reply to the first case of onSucceed.
	 */
	private void submitEditResult(String editResult,String editType){
		mRequest_name  = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/profile", RequestMethod.PUT);
		mRequest_name.add(editType,editResult);
		CallServer.getRequestInstance().add(mContext, 0,mRequest_name, this, true, true);
	}
	//修改备注名
	private void updateRemark(){
		// Spaces are stripped from the remark before it is sent, and the request goes out with
		// what 1.
		String newRemark = editEt.getText().toString().replaceAll(" ", "");
		mRequest_remark  = NoHttp.createStringRequest("http://bd.example:10009/dipper/api/v1/friend", RequestMethod.PUT);
		mRequest_remark.add("userId",userid);
		mRequest_remark.add("remark",newRemark);
		CallServer.getRequestInstance().add(mContext, 1,mRequest_remark, this, true, true);
	}
	//计算字符
	public static int getCharacterNum(final String content) {		
		// Adds getChineseNum to the length, so each counted character weighs 2; for example, "a中"
		// gives 2+1 = 3.
		return (null == content || "".equals(content)) ? 0 : (content.length() + getChineseNum(content));
	}
	//计算非单字节字符（如中文）个数
	public static int getChineseNum(String s) {
		int num = 0;
		char[] myChar = s.toCharArray();
		for (int i = 0; i < myChar.length; i++) {
			// Narrowing to byte keeps the low 8 bits and widening back sign-extends them. Only
			// chars 0–127 and 0xFF80–0xFFFF come back unchanged, so every other char, including
			// Chinese characters, is counted.
			if ((char) (byte) myChar[i] != myChar[i]) {
				num++;
			}
		}
		return num;
	}
	/**
	 * Unlike FeedbackActivity's version, a non-empty value becomes the field's text rather than
	 * its hint; null or empty shows hintStr.
	 */
	private void setEditHint(String editStr,String hintStr){
		if (editStr != null && !editStr.equals("")){
			editEt.setText(editStr);
		}else{
			editEt.setHint(hintStr);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An Activity's onTouchEvent runs only for touches that no view consumed, so tapping empty
		// space hides the keyboard on touch-down. This needs a focused view that has a window
		// token.
		if ((event.getAction() == MotionEvent.ACTION_DOWN) && (getCurrentFocus() != null)
				&& (getCurrentFocus().getWindowToken() != null)) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
			InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onSucceed(int what, String result) {
		switch(what){
		case 0:
			String editResult=editEt.getText().toString();
			Intent intent = new Intent();
			intent.putExtra("editResult",editResult);
			setResult(Activity.RESULT_OK, intent);
			// For a nickname, updates the shared user info in memory and rewrites it as JSON under
			// LOGIN_USER_INFO in the cache, so later reads see the new name.
			if(this.editType.equals("nickname")){
				Global.getInstance().getUserInfo().setNickname(editEt.getText().toString());
				cmanager = new CacheManager();
				cmanager.get(GlobalConstant.LOGIN_USER_INFO, null);
			    cmanager.creata(GlobalConstant.LOGIN_USER_INFO, null,
			    		JSON.toJSON(Global.getInstance().getUserInfo()).toString());
			}
			finish();
			break;
		case 1:
			String newRemark=editEt.getText().toString();
			// Looks up the friend by userid and stores the text as currently typed. The broadcast
			// after updateFriends tells receivers that the friends list changed.
			IMUser user =FriendsListManager.getInstance().getFriendsList().get(userid);
			user.setRemark(newRemark);
			FriendsListManager.getInstance().updateFriends(user);
			Intent intent1=new Intent();
			intent1.setAction("com.android.hbs.beidouchat.action.FRIENDS_UPDATA");
			sendBroadcast(intent1);
			Intent intent2=new Intent();
			intent2.putExtra("editResult",newRemark);
			setResult(Activity.RESULT_OK, intent2);
			finish();
			break;			
		}
	}

	@Override
	public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
		// As in FeedbackActivity, only responseCode 9999 shows a toast; other failures keep the
		// screen open silently.
		if(responseCode==9999){
			ToastUtil.show(mContext, "服务器返回错误：\n"+exception.getMessage(),ToastUtil.LENGTH_LONG);		
		}
	}

	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		// Reads editType straight from the intent, because initViews assigns the field only after
		// mTitle.create has run. The right button is labelled with report_complete.
		obj.style = 16936;
		
		String editType = getIntent().getStringExtra("editType");
		switch (editType) {
		case "remark":
			obj.mTitle=mContext.getString(R.string.bdcard_note);
			break;
		case "nickname":
			obj.mTitle=mContext.getString(R.string.edit_the_name);
			break;
		default:
			break;
		}
		obj.mRightStr = mContext.getString(R.string.report_complete);
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
	}

	@Override
	public boolean OnChildClick(View v) {
		int tag = (Integer) v.getTag();
		switch (tag) {
			case HbsHeader.LEFT_ID:
				// Leaving a remark edit with an empty field returns the original remark, so the
				// caller keeps the old value; in every other case no result is set before closing.
				if(editType.equals("remark") && editEt.getText().toString().equals("")){
					Intent intent = new Intent();
					intent.putExtra("editResult",remark);
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
				break;
			case HbsHeader.RIGHT_ID:
				switch (editType) {
				case "remark":
					// An empty remark is rejected with a toast and the screen stays open. An
					// unchanged remark closes the screen with no request and no result.
					if(!editEt.getText().toString().equals("")){
						if(!editEt.getText().toString().equals(remark)){
							updateRemark();
						}else{
							finish();
						}
					}else{
						ToastUtil.show(mContext, mContext.getString(R.string.please_enter_note),
								ToastUtil.LENGTH_LONG);
					}
					break;
				case "nickname":
					// The nickname is compared with the passed editStr; an empty nickname is not
					// blocked here and is sent if it differs.
					if(!editEt.getText().toString().equals(editStr)){
						submitEditResult(editEt.getText().toString(),editType);
					}else {
						finish();
					}
					break;
				}				
				break;
			default:
				break;
			}
		return false;
	}
}
