/*
 * Recharges a phone number with an amount paid through either the WeChat or the Alipay SDK. The
 * user picks the target phone, typed or chosen from the contact list, enters an amount, and submit
 * posts it to the server with request code 0 for Alipay or 1 for WeChat; onSucceed routes each
 * response by that code. On the Alipay path the response becomes a quoted order string, which is
 * signed with a server-supplied key and paid on a pool thread, and the result comes back to
 * mHandler on the main thread. On the WeChat path the prepay fields go into a PayReq and the order
 * id into Global.wxPayOrderId. WeChat reports back through handleIntent and onResp, which posts
 * that order id with code 2; the returned charged status decides the toast and whether the order
 * id stays cached.
 */
package com.android.hbs.beidouchat.im.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.widget.DeleteEditText;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.activity.ContactlistActivity;
import com.android.hbs.beibouchat.my.model.AlipayPayParameter;
import com.android.hbs.beibouchat.my.model.WxPayParameter;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.service.TheTotalThreadPool;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beibouchat.utils.VerificationUtils;
import com.android.hbs.beidouchat.im.R;
import com.android.hbs.beidouchat.im.pay.alipay.PayResult;
import com.android.hbs.beidouchat.im.pay.alipay.SignUtils;
import com.tencent.mm.sdk.constants.Build;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集成微信充值~支付宝充值~
 */
public class WXPayEntryActivity extends BaseActivity implements HttpListener<String>, HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator, IWXAPIEventHandler {
	private boolean progressShow;
	private Context mContext;
	// 话费充值手机号码 默认为当前用户手机号
	private String rechargePhone;

	public static final String RSA_PUBLIC = "";
	private TextView textNickname;
	private ImageView editDelImg;
	// 充值手机号码编辑框
	private EditText editPhone;
	// 支付方式
	private int paymentWay = 0;
	private RadioGroup paymentWayRg;
	// 微信支付方式
	private RelativeLayout selectWeixinRl;
	// 支付宝支付方式
	private RelativeLayout selectAlipayRl;
	private RadioButton weixinRb;
	private RadioButton alipayRb;
	private RelativeLayout contactImage;
	// 充值提交
	private Button submitBtn;
	/**
	 * Request code passed to startActivityForResult for the contact picker and matched again in
	 * onActivityResult.
	 */
	public static final int RESULT_SELECT_CONTACT = 10;
	// 标题头
	private HbsHeader mTitle;
	// 支付宝参数
	private String alipayPartenr = "";
	/**
	 * Partner, seller and private key stay empty until alipayPayRequestResult fills them from the
	 * server response; alipayPay refuses to pay while any is empty, and sign reads the key.
	 */
	private String alipaySeller = "";
	private String alipayPrivateKey = "";
	// 微信支付
	private IWXAPI wxApi;
	private DeleteEditText deleteEditText;
	/** 输入框 **/
	private EditText editEt;
	/**
	 * Used only to hide the soft keyboard when the amount field reports the done action or Enter.
	 */
	private InputMethodManager manager;
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	/**
	 * Message codes that the pay and check runnables post to mHandler so results are shown on the
	 * main thread.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Each request is paired with a fixed code given to CallServer: 0 for Alipay parameters, 1 for
	 * WeChat parameters, 2 for posting the WeChat result; onSucceed and onFailed switch on these
	 * codes.
	 */
	private Request<String> mRequest_wxPay;
	private Request<String> mRequest_alipayPay;
	private Request<String> mRequest_wxPay_result;
	/**
	 * Recreated before every use, so no cache state is carried between calls through this field.
	 */
	private CacheManager cmanager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bd_recharge_activity);
		mContext = this;
		manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		// The keyboard starts hidden, so the amount field gets no keyboard until the user taps it.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setSecondaryProgress(0);
		setContentView(R.layout.bd_recharge_activity);
		initViews();
		// wxApi must exist before handleIntent; when WeChat starts this activity to report a
		// payment, handleIntent dispatches the result to onResp. initWxPay later replaces this
		// instance with one built from the server's app id.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}

	private void initViews() {
		// 设置主标题
		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		mTitle.create(this, this);
		// 沉浸式状态栏
		setImmerseLayout(findViewById(R.id.head_title_bar_il));
		editPhone = (EditText) findViewById(R.id.recharge_edit_phone);
		textNickname = (TextView) findViewById(R.id.recharge_text_nickname);
		contactImage = (RelativeLayout) findViewById(R.id.phone_select);
		editDelImg = (ImageView) findViewById(R.id.edit_del_image);
		// The target phone defaults to the logged-in user's phone. The phone watcher is not
		// attached yet, so this setText leaves rechargePhone as it is and skips the nickname
		// lookup.
		rechargePhone = Global.getInstance().getUserInfo().getPhone();
		editPhone.setText(rechargePhone);
		textNickname.setText(R.string.mobile_phone_number_input_hint);
		paymentWayRg = (RadioGroup) findViewById(R.id.payment_way_rg);
		selectWeixinRl = (RelativeLayout) findViewById(R.id.select_weixin_rl);
		selectAlipayRl = (RelativeLayout) findViewById(R.id.select_alipay_rl);
		weixinRb = (RadioButton) findViewById(R.id.payment_way_weixin_rb);
		alipayRb = (RadioButton) findViewById(R.id.payment_way_alipay_rb);
		submitBtn = (Button) findViewById(R.id.payment_submit_btn);
		deleteEditText = (DeleteEditText) findViewById(R.id.recharge_sum_et);
		// 手机号码输入框获得焦点时清空内容
		editPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Clearing on focus fires the phone watcher, which sets rechargePhone to an empty
				// string and blanks the nickname.
				if (hasFocus) {
					editPhone.setText("");

				}
			}
		});
		editEt = deleteEditText.getEditText();
		editEt.setInputType(InputType.TYPE_CLASS_PHONE);
		// DigitsKeyListener(false, true) accepts digits and a decimal point but no sign, so
		// amounts such as 12.5 can be typed.
		editEt.setKeyListener(new DigitsKeyListener(false, true));
		editEt.setHint(mContext.getString(R.string.please_enter_the_amount_yuan));
		editEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// The done action or Enter hides the keyboard and consumes the event by returning
				// true; any other action returns false so the default handling runs.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					if ((getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) && (getCurrentFocus() != null)) {
						WXPayEntryActivity.this.manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					return true;
				}
				return false;
			}
		});
		editEt.setFocusable(true);
		// Submit stays disabled until the amount watcher sees text.
		submitBtn.setEnabled(false);
		// 给点击事件添加监听
		selectWeixinRl.setOnClickListener(selectListener);
		selectAlipayRl.setOnClickListener(selectListener);
		submitBtn.setOnClickListener(selectListener);
		contactImage.setOnClickListener(selectListener);
		// Both watchers are attached after the initial phone text is set, so that setup text
		// triggers neither of them.
		set_phone_TextChanged();
		verificationCodeTextChanged();
		editDelImg.setOnClickListener(delListener);
	}

	/**
	 * 请求支付宝参数
	 * 
	 * @param money
	 */
	private void alipayPayRequest(String money) {
		// Code 0 makes onSucceed hand the reply to alipayPayRequestResult; the amount is sent
		// exactly as typed, with the current rechargePhone.
		mRequest_alipayPay = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/alipay", RequestMethod.POST);
		mRequest_alipayPay.add("type", "android");// 接口参数
		mRequest_alipayPay.add("amount", money);// 为金额
		mRequest_alipayPay.add("phone", rechargePhone);// 充值手机号码
		CallServer.getRequestInstance().add(mContext, 0, mRequest_alipayPay, this, true, true);
	}

	/**
	 * 请求微信支付参数 预支付识别ID
	 * 
	 * @param money
	 */
	private void wxPayRequest(String money) {
		// Code 1 routes the reply to wxPayRequestResult, which holds the prepay fields for the
		// WeChat client.
		mRequest_wxPay = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/wechatPay", RequestMethod.POST);
		mRequest_wxPay.add("type", "android");// 接口参数
		mRequest_wxPay.add("amount", money);// 为金额
		mRequest_wxPay.add("phone", rechargePhone);// 充值手机号码
		CallServer.getRequestInstance().add(mContext, 1, mRequest_wxPay, this, true, true);
	}

	/**
	 * 提交微信支付结果 接口。
	 * 
	 * @param token
	 *            订单号
	 */
	private void wxPayResult(String token) {
		// Code 2 routes the reply to loadWxPayResult; the token sent is the order id saved in
		// Global.wxPayOrderId.
		mRequest_wxPay_result = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/wechat", RequestMethod.POST);
		mRequest_wxPay_result.add("token", token);// 接口参数
		CallServer.getRequestInstance().add(mContext, 2, mRequest_wxPay_result, this, true, true);
	}

	@Override
	public void onSucceed(int what, String response) {
		switch (what) {
		case 0:
			alipayPayRequestResult(response);
			break;
		case 1:
			wxPayRequestResult(response);
			break;
		case 2:
			loadWxPayResult(response);
			break;
		default:
			break;
		}

	}

	@Override
	public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
		// With response code 9999 the exception message is parsed as JSON and its "message" value
		// is toasted; if it is not JSON, only the stack trace is printed.
		if (responseCode == 9999) {
			try {
				JSONObject obj = new JSONObject(exception.getMessage());
				String message = obj.getString("message");
				ToastUtil.show(mContext, message, ToastUtil.LENGTH_LONG);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// If posting the WeChat result fails, the pending order id is written to the cache under
		// "cache_wxPayOrderId" so it outlives this activity.
		if (what == 2) {
			cmanager = new CacheManager();
			cmanager.creata("cache_wxPayOrderId", null, Global.wxPayOrderId);
		}
	}

	/**
	 * 请求支付宝支付参数结果
	 * 
	 * @param response
	 */
	private void alipayPayRequestResult(String response) {
		try {
			JSONObject resultObj = new JSONObject(response);
			// The reply is first checked as JSON by org.json, then mapped by fastjson; a malformed
			// reply throws JSONException, and nothing is paid.
			AlipayPayParameter apparameter = JSON.parseObject(resultObj.toString(), AlipayPayParameter.class);

			String info = getOrderInfo(apparameter);
			// The credentials are stored before alipayPay runs, because alipayPay checks them and
			// sign reads the private key from these fields.
			alipayPartenr = apparameter.getPartner();
			alipaySeller = apparameter.getSeller();
			alipayPrivateKey = apparameter.getPrivateKey();
			if ((info != null) && (!info.equals("")))
				alipayPay(info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请求微信支付参数结果
	 * 
	 * @param response
	 */
	private void wxPayRequestResult(String response) {
		try {
			JSONObject resultObj = new JSONObject(response);
			WxPayParameter wxparameter = JSON.parseObject(resultObj.toString(), WxPayParameter.class);

			// The package value is read by name and stored with setWxpackage, and initWxPay copies
			// it into PayReq.packageValue.
			wxparameter.setWxpackage(resultObj.getString("package"));
			// Kept in Global rather than a field so onResp can still post it when the WeChat
			// result arrives through a new intent.
			Global.wxPayOrderId = wxparameter.getOrderId();
			initWxPay(wxparameter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交微信支付结果 接口。返回成功或失败信息
	 * 
	 * @param response
	 */
	private void loadWxPayResult(String response) {
		cmanager = new CacheManager();
		try {
			JSONObject resultObj = new JSONObject(response);
			// A chargedStatus of "1" means charged: toast, close, drop the cached order id and
			// clear the global. Any other value, for example "0", toasts failure and keeps the
			// order id cached.
			String result = resultObj.getString("chargedStatus");
			if (result.equals("1")) {
				ToastUtil.show(mContext, mContext.getString(R.string.pay_success), ToastUtil.LENGTH_LONG);
				// finish only schedules the close, so the cache delete and the reset below still
				// run.
				finish();
				cmanager.delete("cache_wxPayOrderId", null);
				Global.wxPayOrderId = null;
			}else{
				ToastUtil.show(mContext, mContext.getString(R.string.pay_filed), ToastUtil.LENGTH_LONG);
				cmanager.creata("cache_wxPayOrderId", null, Global.wxPayOrderId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 删除编辑框点击事件
	View.OnClickListener delListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Clearing the text fires the phone watcher, which resets rechargePhone and hides this
			// delete icon.
			editPhone.setText("");
		}
	};

	/**
	 * 设置手机号码输入栏的监听，当有输入的时候，出现编辑框删除按钮
	 */
	private void set_phone_TextChanged() {
		editPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable edit) {
				// rechargePhone follows the raw field text on every edit, so a later setText
				// overwrites any value set before it.
				rechargePhone = edit.toString();
				if (edit.length() == 0) {
					editDelImg.setVisibility(View.GONE);
					textNickname.setText("");
				} else {
					// At exactly 11 characters the nickname is looked up and the delete icon
					// hidden; at 1 to 10 or 12 and more characters the icon shows.
					if (edit.length() == 11) {
						getNickName();
						editDelImg.setVisibility(View.GONE);
					} else {
						editDelImg.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * 查询好友列表，获取充值手机号码用户的昵称
	 */
	private void getNickName() {
		String phone = editPhone.getText().toString();
		Map<String, IMUser> friends = FriendsListManager.getInstance().getFriends();
		// For a phone other than the user's own, each friend is compared in turn. A match sets
		// that friend's nickname and returns; every miss sets the not-friends text, which the
		// submit button checks. An empty friends map leaves the text unchanged.
		if (!phone.equals(Global.getInstance().getUserInfo().getPhone())) {
			for (String key : friends.keySet()) {
				if (friends.get(key).getPhone().equals(phone)) {
					textNickname.setText(friends.get(key).getToNick());
					return;
				} else {
					textNickname.setText(mContext.getString(R.string.not_friends));
				}
			}
		} else {
			textNickname.setText(R.string.mobile_phone_number_input_hint);
		}
	}

	/**
	 * 设置金额输入栏的监听，当有输入的时候设置控件样式
	 */
	private void verificationCodeTextChanged() {
		editEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable edit) {
				// Text turns the button active and enables it. Clearing the text only swaps the
				// background and does not disable the button, so paymentSubmit checks again for an
				// empty amount.
				String verificationCode = editEt.getText().toString();
				if ((verificationCode == null) || (verificationCode.equals(""))) {
					submitBtn.setBackgroundResource(R.drawable.gray_button_nor);
				} else {
					submitBtn.setBackgroundResource(R.drawable.bd_button_checked);
					submitBtn.setEnabled(true);
				}
			}
		});
	}

	private View.OnClickListener selectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.phone_select:
				// Opens the contact list; the chosen number and nickname arrive in
				// onActivityResult under RESULT_SELECT_CONTACT.
				Intent intent = new Intent(mContext, ContactlistActivity.class);
				startActivityForResult(intent, RESULT_SELECT_CONTACT);
				break;
			case R.id.select_weixin_rl:
				weixinRb.setChecked(true);
				alipayRb.setChecked(false);
				// paymentWay 0 selects WeChat; it is also the starting value, so WeChat is used if
				// neither row is tapped.
				paymentWay = 0;
				break;
			case R.id.select_alipay_rl:
				alipayRb.setChecked(true);
				weixinRb.setChecked(false);
				// paymentWay 1 selects Alipay; paymentSubmit switches on this value.
				paymentWay = 1;
				break;
			case R.id.payment_submit_btn:
				// Submission is blocked while the nickname label shows the not-friends text that
				// getNickName sets.
				if (textNickname.getText().toString().equals(mContext.getString(R.string.not_friends))) {
					ToastUtil.show(mContext, mContext.getString(R.string.not_friends), ToastUtil.LENGTH_LONG);
				} else {
					paymentSubmit();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 充值提交
	 */
	private void paymentSubmit() {
		String editResult = editEt.getText().toString();
		// An empty amount only shows a toast; otherwise paymentWay picks which parameter request
		// is sent.
		if ((editResult == "") || ((editResult != null) && (editResult.equals("")))) {
			ToastUtil.show(mContext, mContext.getString(R.string.please_enter_the_amount), ToastUtil.LENGTH_LONG);
		} else {
			switch (paymentWay) {
			case 0:
				wxPayRequest(editResult);
				break;
			case 1:
				alipayPayRequest(editResult);
				break;
			}
		}
	}

	/**
	 * call alipay sdk pay. 调用SDK支付
	 * 
	 */
	public void alipayPay(String info) {
		System.out.println("partenr__" + (alipayPartenr + "seller__" + alipaySeller));
		// Without partner, key and seller the dialog's button closes the activity, and no payment
		// starts.
		if ((TextUtils.isEmpty(alipayPartenr)) || (TextUtils.isEmpty(alipayPrivateKey)) || (TextUtils.isEmpty(alipaySeller))) {
			new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.warning_text)).setMessage(mContext.getString(R.string.need_configuration))
					.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							finish();
						}
					}).show();
			return;
		}
		// start the pay.
		String orderInfo = info;
		// The RSA signature is URL-encoded as UTF-8 before it is embedded in the pay string.
		String sign = sign(orderInfo);
		try {
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The pay string is the order info plus the quoted signature plus the sign type, for
		// example ...return_url="m.alipay.com"&sign="xyz"&sign_type="RSA".
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"" + "&" + getSignType();

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(WXPayEntryActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		TheTotalThreadPool.getInstance().execute(payRunnable);
		// Set as soon as the pay task is queued; onResume sets it back to false.
		Global.isAlipayOk = true;
	}

	/**
	 * check whether the device has authentication alipay account.
	 * 查询终端设备是否存在支付宝认证账户
	 * 
	 */
	public void check(View v) {
		// Runs the account check off the main thread and posts the boolean result to mHandler as
		// SDK_CHECK_FLAG.
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(WXPayEntryActivity.this);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};

		TheTotalThreadPool.getInstance().execute(checkRunnable);

	}

	/**
	 * get the sdk version. 获取SDK版本号
	 * 
	 */
	public void getSDKVersion() {
		// Runs on the calling thread and toasts the version string that PayTask reports.
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		ToastUtil.show(mContext, version, ToastUtil.LENGTH_LONG);
	}

	/**
	 * create the order info. 创建订单信息
	 */
	public String getOrderInfo(AlipayPayParameter apparameter) {
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + apparameter.getPartner() + "\"";
		// 支付宝账号
		orderInfo += "&seller_id=" + "\"" + apparameter.getSeller() + "\"";
		// 商家网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + apparameter.getTraderNO() + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + apparameter.getSubject() + "\"";
		// 商品详情
		orderInfo += "&body=" + "\"" + apparameter.getProductDescription() + "\"";
		// 商品金额
		orderInfo += "&total_fee=" + "\"" + apparameter.getAmount() + "\"";
		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + apparameter.getNotifyUrl() + "\"";
		// 接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		// 支付类型，固定值
		orderInfo += "&payment_type=\"1\"";
		// 参数编码，固定值
		orderInfo += "&_input_charset=\"utf-8\"";
		// 未付款交易的超时时间：30分钟
		orderInfo += "&it_b_pay=\"30m\"";
		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";
		// Every value is quoted and the pairs are joined with &, so the result always starts with
		// partner="..." followed by the fixed service, charset and timeout pairs.
		return orderInfo;
	}

	public String getOutTradeNo() {
		// The key is a 10-character month-to-second timestamp followed by the digits of a random
		// int and then cut to 15 characters; for example "0315142530" plus "1234567890" gives
		// "031514253012345".
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		return key;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String sign(String content) {
		// Signs with the server-supplied private key, so it is only meaningful after
		// alipayPayRequestResult has stored that key.
		return SignUtils.sign(content, alipayPrivateKey);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		// Appended after the signature in the pay string built by alipayPay.
		return "sign_type=\"RSA\"";
	}

	/**
	 * Created with the main thread's looper when the activity is built, so messages from the pool
	 * threads are handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult parses the raw string returned by PayTask.pay; only resultStatus
				// decides which toast is shown.
				PayResult payResult = new PayResult((String) msg.obj);
				// 同步返回需要验证的信息
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					ToastUtil.show(mContext, mContext.getString(R.string.pay_success), ToastUtil.LENGTH_LONG);
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						ToastUtil.show(mContext, mContext.getString(R.string.pay_in_the_confirmation), ToastUtil.LENGTH_LONG);

					} else {
						// 其他值判断为支付失败
						ToastUtil.show(mContext, mContext.getString(R.string.pay_filed), ToastUtil.LENGTH_LONG);
					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				// The boolean from checkAccountIfExist is added to the text as "true" or "false".
				ToastUtil.show(mContext, mContext.getString(R.string.the_results_for) + msg.obj, ToastUtil.LENGTH_LONG);
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the flag that alipayPay set, once the activity is back in the foreground.
		if ((Global.isAlipayOk)) {
			Global.isAlipayOk = false;
		}
	}

	private void initWxPay(WxPayParameter wxparameter) {
		// 初始化一个WXAPIImpl实现类
		wxApi = WXAPIFactory.createWXAPI(this, wxparameter.getAppid());
		// 将该app注册到微信
		wxApi.registerApp(wxparameter.getAppid());

		// 检测是否安装微信
		final boolean sIsWXAppInstalledAndSupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
		// WeChat must be installed and support the API before the pay version check runs;
		// otherwise only the not-installed toast is shown.
		if (sIsWXAppInstalledAndSupported) {
			// 检测版本是否支持微信支付
			boolean isPaySupported = wxApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;

			// The client's supported API level must reach Build.PAY_SUPPORTED_SDK_INT, or the
			// version-too-low toast is shown.
			if (isPaySupported) {
				if (wxparameter != null) {
					try {
						// Every PayReq field comes straight from the server reply, including the
						// signature, so nothing is computed on the device.
						PayReq req = new PayReq();
						req.appId = wxparameter.getAppid();
						req.partnerId = wxparameter.getPartnerid();
						req.prepayId = wxparameter.getPrepayid();
						req.nonceStr = wxparameter.getNoncestr();
						req.timeStamp = wxparameter.getTimestamp();
						req.packageValue = wxparameter.getWxpackage();
						req.sign = wxparameter.getSign();
						// sendReq hands the request to the WeChat client; its result returns
						// through handleIntent to onResp.
						wxApi.sendReq(req);
					} catch (Exception e) {
						Log.e("PAY_GET", "异常：" + e.getMessage());
						ToastUtil.show(mContext, "异常：" + e.getMessage(), ToastUtil.LENGTH_LONG);
					}
				}
			} else {

				ToastUtil.show(mContext, mContext.getString(R.string.version_is_too_low_wx), ToastUtil.LENGTH_LONG);
			}
		} else {
			ToastUtil.show(mContext, mContext.getString(R.string.no_installation_wx), ToastUtil.LENGTH_LONG);
		}
	}

	/**
	 * setIntent keeps getIntent in step with the newest intent, and handleIntent passes a returned
	 * pay result to onResp.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	/**
	 * Only logs; no requests are handled.
	 */
	@Override
	public void onReq(BaseReq req) {
		System.out.println("调用了~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~req");
	}

	@Override
	public void onResp(BaseResp resp) {
		System.out.println("调用了~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~onResp");
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

		// Only pay responses are handled. errCode 0 posts the order id, -1 shows an error, -2
		// shows a cancel, and any other code shows nothing.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

			switch (resp.errCode) {
			case 0:
				// The order id is cleared after a confirmed charge, so a success callback that
				// arrives later finds null and shows the error toast.
				if (Global.wxPayOrderId != null) {
					wxPayResult(Global.wxPayOrderId);
				} else {
					ToastUtil.show(mContext, mContext.getString(R.string.pay_error), ToastUtil.LENGTH_LONG);
				}

				break;
			case -1:

				ToastUtil.show(mContext, mContext.getString(R.string.pay_error), ToastUtil.LENGTH_LONG);
				break;
			case -2:

				ToastUtil.show(mContext, mContext.getString(R.string.pay_cancel), ToastUtil.LENGTH_LONG);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Extras are read only for RESULT_OK, and requestCode then picks how they are used.
		if (resultCode == Activity.RESULT_OK) {
			String phoneNum = data.getStringExtra("phoneNum");
			String nickName = data.getStringExtra("nickName");
			switch (requestCode) {
			case RESULT_SELECT_CONTACT:
				// The masked number fires the phone watcher, which copies the masked text into
				// rechargePhone, so the real number is assigned again afterwards.
				editPhone.setText(VerificationUtils.hidePhone(phoneNum));
				textNickname.setText(nickName);
				rechargePhone = phoneNum;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Supplies the header style, the top-up title and this activity as the click listener, so
	 * header taps reach OnChildClick.
	 */
	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = context.getString(R.string.top_up);
		obj.mListener = this;
	}

	/**
	 * Keeps the header instance the callback passes in, replacing the one found in initViews.
	 */
	@Override
	public void getTitle(HbsHeader title) {
		mTitle = title;
	}

	/**
	 * The clicked view's tag must be an Integer; the left button closes the activity, and false is
	 * returned for every click.
	 */
	@Override
	public boolean OnChildClick(View v) {
		int clickId = (Integer) v.getTag();
		switch (clickId) {
		case HbsHeader.LEFT_ID:
			finish();
			break;
		default:
			break;
		}
		return false;
	}
}
