/*
 * Robolectric tests of the top-up screen, driven the way a user would use it. Each test logs a
 * phone number in through Stand, opens the activity and fills in the amount. It then submits and
 * waits for the toast that ends the payment round. Payment results are read back both through the
 * "balance" API call and from the server-side user record that login returns. WeChat answers
 * arrive as an intent redelivered to the same activity instance, so the controller and activity
 * fields are shared by the helpers.
 */
package com.android.hbs.beidouchat.im.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.model.IMFriendInfo;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.widget.DeleteEditText;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.activity.BalanceActivity;
import com.android.hbs.beibouchat.my.activity.ContactlistActivity;
import com.android.hbs.beidouchat.im.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yolanda.nohttp.RequestMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
	/**
	 * Kept so that weChatAnswers can hand a new intent to the very activity that opened the
	 * payment, instead of building a second one.
	 */
	private ActivityController<WXPayEntryActivity> controller;
	private WXPayEntryActivity activity;

	/**
	 * Runs after every test and puts both payment answers back to unpaid, since some tests switch
	 * them to paid before opening the activity.
	 */
	@After
	public void unpaid() {
		WXAPIFactory.answerPaid(false);
		PayTask.answerPaid(false);
	}

	/**
	 * Returns the server's own user record, so tests can read its balance or change its nickname
	 * without going through the app.
	 */
	private ApiServer.User login(String phone) {
		Stand.login(phone);
		return Stand.api().byPhone(phone);
	}

	/** The friends as the login loads them. */
	private void loadFriends() {
		// The friend list arrives as a JSON string inside result.data, so it is read as a string
		// and then parsed into IMFriendInfo objects. Loading it into FriendsListManager lets the
		// phone field and the contact picker find these friends.
		String data = JSON.parseObject(Stand.call("friendList", RequestMethod.GET)).getJSONObject("result").getString("data");
		FriendsListManager.getInstance().loadFriendList(JSON.parseArray(data, IMFriendInfo.class));
	}

	private void open() {
		// setup() runs the activity through create, start and resume, so its views exist before
		// any helper looks them up.
		controller = Robolectric.buildActivity(WXPayEntryActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * The amount field is a DeleteEditText, so the text goes into its inner EditText.
	 */
	private void amount(String amount) {
		((DeleteEditText) activity.findViewById(R.id.recharge_sum_et)).getEditText().setText(amount);
	}

	private void submitAndWaitFor(int toast) {
		// Clearing first stops a toast left over from an earlier step from ending the wait at
		// once.
		ShadowToast.reset();
		activity.findViewById(R.id.payment_submit_btn).performClick();
		Stand.until(() -> activity.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** WeChat hands its answer to the entry activity, as the stand-in starts it. */
	private void weChatAnswers() {
		// Peeking does not consume the started intent. getNextStartedActivity then takes it and
		// delivers it to the same instance as a new intent.
		Stand.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		controller.newIntent(shadowOf(activity).getNextStartedActivity());
	}

	private String balance() {
		// The balance comes back as a formatted string, for example "0.00".
		return JSON.parseObject(Stand.call("balance", RequestMethod.GET)).getJSONObject("result").getString("balance");
	}

	@Test
	public void unpaidWeChatAndAlipayLeaveTheBalance() {
		ApiServer.User me = login("13900000901");
		open();
		// The phone field starts filled with the logged-in user's own number.
		assertEquals("13900000901", ((EditText) activity.findViewById(R.id.recharge_edit_phone)).getText().toString());
		amount("20");
		// A plain click rather than submitAndWaitFor, because the WeChat round ends only after its
		// answer intent is delivered, and the toast is checked after that.
		activity.findViewById(R.id.payment_submit_btn).performClick();
		weChatAnswers();
		assertEquals(activity.getString(R.string.pay_error), ShadowToast.getTextOfLatestToast());
		// Even an unpaid WeChat round leaves its order id in Global.
		assertNotNull(Global.wxPayOrderId);

		activity.findViewById(R.id.select_alipay_rl).performClick();
		// Selecting Alipay on the same screen switches the method; unpaid, it ends with the
		// pay_filed toast.
		submitAndWaitFor(R.string.pay_filed);
		assertEquals("0.00", balance());
		// Both the API view and the server record must still show zero after the two failed
		// payments.
		assertEquals("0.00", me.balance);
	}

	@Test
	public void paidWeChatIsCheckedAndShownInTheBalance() {
		login("13900000902");
		WXAPIFactory.answerPaid(true);
		open();
		amount("20");
		activity.findViewById(R.id.payment_submit_btn).performClick();
		weChatAnswers();
		Stand.until(() -> activity.getString(R.string.pay_success).equals(ShadowToast.getTextOfLatestToast()));
		// A successful payment closes the top-up screen.
		assertTrue(activity.isFinishing());

		// A fresh BalanceActivity loads the balance on its own, so the text is polled until it
		// shows the 20 paid.
		BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		TextView money = (TextView) balance.findViewById(R.id.alance_money_tv);
		Stand.until(() -> "20.00".equals(money.getText().toString()));
	}

	@Test
	public void topUpForAFriendPicksTheFriendFirst() {
		ApiServer.User friend = login("13900000903");
		// The friend with an empty nickname sits in the same list, so the picker is searched by
		// phone instead of by position.
		ApiServer.User nameless = login("13900000906");
		nameless.nickname = "";
		// Logged in last, so this number is the current user who pays.
		ApiServer.User me = login("13900000904");
		Stand.api().befriend(me, friend);
		Stand.api().befriend(me, nameless);
		loadFriends();
		PayTask.answerPaid(true);
		open();
		activity.findViewById(R.id.phone_select).performClick();
		// The picker is opened for a result. Its intent is captured here so that the result can
		// later be routed back by hand.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		ContactlistActivity picker = Robolectric.buildActivity(ContactlistActivity.class, pick.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contact_list);
		int position = 0;
		// The list order is not fixed, so items are scanned until the friend's phone matches.
		while (!friend.phone.equals(((IMUser) list.getAdapter().getItem(position)).getPhone())) {
			position++;
		}
		list.performItemClick(null, position, position);
		assertTrue(picker.isFinishing());
		// Robolectric does not pass results between separately built activities, so the picker's
		// result code and intent are fed to the top-up activity directly.
		shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The chosen number is shown masked, keeping the first three and last four digits:
		// 13900000903 becomes 139****0903.
		assertEquals("139****0903", ((EditText) activity.findViewById(R.id.recharge_edit_phone)).getText().toString());
		assertEquals(friend.nickname, ((TextView) activity.findViewById(R.id.recharge_text_nickname)).getText().toString());

		activity.findViewById(R.id.select_alipay_rl).performClick();
		amount("5");
		submitAndWaitFor(R.string.pay_success);
		// The payer's balance stays at zero while the friend is credited the 5 paid.
		assertEquals("0.00", balance());
		assertEquals("5.00", friend.balance);
	}

	@Test
	public void missingAmountOrPhoneIsRefused() {
		login("13900000905");
		loadFriends();
		open();
		amount("5");
		// Setting 5 and then clearing it makes the empty amount come from an edit rather than from
		// the field's first state.
		amount("");
		activity.findViewById(R.id.payment_submit_btn).performClick();
		assertEquals(activity.getString(R.string.please_enter_the_amount), ShadowToast.getTextOfLatestToast());

		amount("5");
		EditText phone = (EditText) activity.findViewById(R.id.recharge_edit_phone);
		// A number not among the loaded friends.
		phone.setText("13900000999");
		// The nickname label shows the not-friends text as soon as the number is typed, before any
		// submit.
		assertEquals(activity.getString(R.string.not_friends), ((TextView) activity.findViewById(R.id.recharge_text_nickname)).getText().toString());
		activity.findViewById(R.id.payment_submit_btn).performClick();
		assertEquals(activity.getString(R.string.not_friends), ShadowToast.getTextOfLatestToast());

		phone.setText("");
		activity.findViewById(R.id.payment_submit_btn).performClick();
		// Polled rather than asserted at once, because this refusal's toast may come later than
		// the click.
		Stand.until(() -> "请输入手机号码".equals(ShadowToast.getTextOfLatestToast()));
		// None of the refused submits may have launched a payment activity.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
