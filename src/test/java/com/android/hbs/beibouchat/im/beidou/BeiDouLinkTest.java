/*
 * Runs MyService under Robolectric against a Terminal from stubs.beidou that speaks the frame
 * protocol. The shadowed network state steers which link is made: Wi-Fi links the terminal, while
 * the mobile network or an unreachable terminal links IM instead. Each test reads the outcome from
 * three places: the frames the Terminal received, the broadcasts Stand collected (LINKE_STATE
 * values and notifications), and ConversationManager or Global state. Setup logs in a new user and
 * creates the service without linking anything. Teardown unlinks, waits until the terminal sees
 * the socket close, and clears the assistant conversation.
 */
package com.android.hbs.beibouchat.im.beidou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.activity.MainActivity;
import com.android.hbs.beibouchat.im.activity.chat.ChatActivity;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.android.hbs.beibouchat.my.activity.BeiDouformationActivity;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.service.MyService;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;
import stubs.beidou.Terminal;

/** MyService links the terminal stand-in on Wi-Fi; BeiDouManager follows its frames. */
@RunWith(RobolectricTestRunner.class)
public class BeiDouLinkTest {
	/**
	 * Bumped once per setup so each test logs in a different account.
	 */
	private static int phone = 0;
	private Application app;
	private Terminal terminal;
	private ServiceController<MyService> service;
	private String me;
	private int meId;

	@Before
	public void login() {
		app = RuntimeEnvironment.getApplication();
		terminal = Terminal.get();
		// ackMinutes sets the terminal's answer to a sent message. With 1, the chat shows the
		// "about one minute" toast. The chat test later switches it to 255 for the full-queue case
		// and to -1 for the no-answer case.
		terminal.ackMinutes = 1;
		// The card number the terminal reports. anotherCardInTheTerminalAsksToBindIt overrides it
		// before linking.
		terminal.card = "100001";
		Stand.login("1360000000" + (phone++));
		me = Global.getInstance().getUserInfo().getId();
		// Frames carry a numeric id: the user id with the FWXM suffix removed. Acknowledgements
		// and addressed texts are matched against it.
		meId = Integer.parseInt(me.replace(BeiDouManager.FWXM, ""));
		Global.getInstance().setInit(true);
		Global.getInstance().setLink(false);
		// Only created. No link starts until network() broadcasts a connectivity change.
		service = Robolectric.buildService(MyService.class).create();
	}

	@After
	public void unlink() throws Exception {
		Stand.unlink(service);
		Stand.until(() -> !terminal.linked());
		Thread.sleep(200);
		// Removes the assistant messages this test produced, so they do not carry into the next
		// test's conversation.
		ConversationManager.getInstance().deleteConversation(ApiServer.ASSISTANT, false, true);
	}

	/** Tells the service of the network: Wi-Fi, the mobile network, or none. */
	private void network(String kind) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifi = kind.equals("wifi");
		// The Wi-Fi entry is connected only for "wifi". The active network is null for "none", and
		// otherwise has the Wi-Fi or the mobile type.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(kind.equals("none") ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
				0, true, NetworkInfo.State.CONNECTED));
		// The connectivity broadcast plus an idle main looper deliver the change to the service's
		// receiver before this method returns.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void linkTerminal() {
		network("wifi");
		// A LINKE_STATE of 8 is broadcast once the terminal link is up. The wait covers both the
		// socket on the terminal's side and that broadcast.
		Stand.until(() -> terminal.linked() && linkStates().contains(8));
	}

	private List<Integer> linkStates() {
		List<Integer> states = new ArrayList<Integer>();
		for (Intent i : Stand.broadcasts()) {
			if ("com.android.hbs.beidouchat.action.LINKE_STATE".equals(i.getAction())) {
				// -1 marks a LINKE_STATE broadcast sent without the state extra.
				states.add(i.getIntExtra("linke_state_parameter", -1));
			}
		}
		return states;
	}

	private boolean broadcast(String action, Predicate<Intent> matches) {
		return Stand.broadcasts().stream()
				.anyMatch(i -> ("com.android.hbs.beidouchat.action." + action).equals(i.getAction()) && matches.test(i));
	}

	private int acks(String uuid) {
		// Counts $RXACK frames for one uuid sent from my id. A count of exactly 1 shows a message
		// was acknowledged once, neither missed nor repeated.
		return (int) terminal.received.stream()
				.filter(f -> f.directive.equals("$RXACK") && f.uuid.equals(uuid) && f.myId == meId).count();
	}

	private static String text(IMConversation conversation, int index) {
		return ((TextMessageBody) conversation.getMessage(index).getBody()).getMessage();
	}

	@Test
	public void wifiLinksTheTerminalAndLosingTheNetworkClosesIt() {
		linkTerminal();
		// The first state broadcast on the way to a terminal link is 4. While the terminal is
		// linked, IM stays offline.
		assertEquals(4, (int) linkStates().get(0));
		assertTrue(Global.getInstance().getIsBeiDouLogin());
		assertFalse(Stand.im().isOnline(me));

		network("none");
		// Losing the network closes the terminal socket and broadcasts state 2, and both the
		// BeiDou login and link flags drop.
		Stand.until(() -> !terminal.linked() && linkStates().contains(2));
		assertFalse(Global.getInstance().getIsBeiDouLogin());
		assertFalse(Global.getInstance().isLink());
	}

	@Test
	public void anUnreachableTerminalOrTheMobileNetworkLinksIm() {
		String address = BeiDouManager.SERVER_IP;
		// a broadcast address of the loopback range, which ping refuses without sending anything
		BeiDouManager.SERVER_IP = "127.255.255.255";
		try {
			network("wifi");
			// With the terminal unreachable, the service falls back to IM and broadcasts state 0.
			// SERVER_IP is static, so it is restored in finally before later tests run.
			Stand.until(() -> Stand.im().isOnline(me) && linkStates().contains(0));
		} finally {
			BeiDouManager.SERVER_IP = address;
		}
		assertFalse(terminal.linked());

		// Going through "none" first makes the mobile change a real transition from offline. The
		// mobile network then links IM and never the terminal.
		network("none");
		Stand.until(() -> !Stand.im().isOnline(me));
		network("mobile");
		Stand.until(() -> Stand.im().isOnline(me));
		assertFalse(terminal.linked());
		assertFalse(Global.getInstance().getIsBeiDouLogin());
	}

	@Test
	public void textsForTheUserLandOnceAndAreAcknowledged() {
		linkTerminal();
		String uuid = terminal.uuid();
		terminal.send("$TXMSG", 3001, meId, uuid, "你好，北斗");
		// The second frame is addressed to a different id, so it must not land in this
		// conversation.
		terminal.send("$TXMSG", 3001, meId + 1, terminal.uuid(), "not for me");
		// A BeiDou conversation is keyed by the sender's numeric id with FWXM appended.
		IMConversation conversation = ConversationManager.getInstance().getConversation("3001" + BeiDouManager.FWXM);
		Stand.until(() -> conversation.getMsgCount() == 1 && acks(uuid) == 1);
		assertEquals("你好，北斗", text(conversation, 0));
		assertTrue(conversation.getMessage(0).isBeidou());
		Stand.until(() -> broadcast("MESSAGE_NOTIFY", i -> "3001#bdxx".equals(i.getStringExtra("PARANETER"))));
		assertEquals(1, ConversationManager.getInstance().getUnreadMsgCount("3001#bdxx"));

		// the repeat, and a frame split across two reads, then two frames in one read
		terminal.send("$TXMSG", 3001, meId, uuid, "你好，北斗");
		byte[] split = Terminal.frame("$TXMSG", 3001, meId, terminal.uuid(), "分两次".getBytes(Terminal.GBK));
		// The split at byte 10 falls inside the header, so the reader must hold the partial frame
		// until the rest arrives.
		terminal.send(java.util.Arrays.copyOf(split, 10), java.util.Arrays.copyOfRange(split, 10, split.length));
		byte[] one = Terminal.frame("$TXMSG", 3001, meId, terminal.uuid(), "一".getBytes(Terminal.GBK));
		String last = terminal.uuid();
		byte[] two = Terminal.frame("$TXMSG", 3001, meId, last, "二".getBytes(Terminal.GBK));
		byte[] both = java.util.Arrays.copyOf(one, one.length + two.length);
		System.arraycopy(two, 0, both, one.length, two.length);
		terminal.send(both);
		Stand.until(() -> conversation.getMsgCount() == 4 && acks(last) == 1);
		assertEquals("分两次", text(conversation, 1));
		assertEquals("二", text(conversation, 3));
		assertEquals(1, acks(uuid));
	}

	@Test
	public void chatSendsOverTheTerminalAndShowsItsAnswerOrTheTimeout() {
		linkTerminal();
		Intent intent = new Intent(app, ChatActivity.class);
		intent.putExtra("userId", "3003#bdxx");
		intent.putExtra("userName", "船长");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		IMConversation conversation = ConversationManager.getInstance().getConversation("3003#bdxx");
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("出海");
		chat.findViewById(R.id.btn_send).performClick();
		// With ackMinutes 1 the terminal's answer becomes this toast, and the message is marked
		// SUCCESS.
		Stand.until(() -> "你的消息大概于1分钟后发出".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(IMMessage.Status.SUCCESS.toString(), conversation.getMessage(0).getStatus());
		// The outgoing frame is found by its uuid, which equals the message id.
		Terminal.Frame sent = terminal.received.stream().filter(f -> f.uuid.equals(conversation.getMessage(0).getMsgId())).findFirst().get();
		assertTrue(sent.valid);
		assertEquals(meId, sent.myId);
		assertEquals(3003, sent.otherSideId);
		assertEquals("$TXMSG", sent.directive);
		assertEquals("出海", sent.text());

		// With 255 the answer reads as a full queue: the message is marked FAIL and the full-queue
		// toast shows.
		terminal.ackMinutes = 255;
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("满了");
		chat.findViewById(R.id.btn_send).performClick();
		Stand.until(() -> "已经超出待发最大值，请等下发送！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(IMMessage.Status.FAIL.toString(), conversation.getMessage(1).getStatus());

		// With -1 no answer arrives, and the send ends in the timeout toast and FAIL.
		terminal.ackMinutes = -1;
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("没有回音");
		chat.findViewById(R.id.btn_send).performClick();
		Stand.until(() -> "超时".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(IMMessage.Status.FAIL.toString(), conversation.getMessage(2).getStatus());
	}

	@Test
	public void balanceAndBindingReportsShowAsTheAssistant() {
		linkTerminal();
		UserInfo user = Global.getInstance().getUserInfo();
		String before = user.getBalance();
		// Reports carry a time in their first field, and the balance is updated only from reports
		// newer than the stored time. Starting one second past it makes the first reports count.
		long newer = Long.parseLong(user.getTime()) + 1000;
		IMConversation assistant = ConversationManager.getInstance().getConversation(ApiServer.ASSISTANT);
		int start = assistant.getMsgCount();

		String failed = terminal.uuid();
		// The fields run time, balance, amount, result flag and kind. The checks below show kind 2
		// as a recharge and kind 1 as a balance query. A result flag of 0 gives "充值失败" and leaves
		// the balance as it was.
		terminal.send("$BDBYE", meId, 0, failed, newer + ":12.5:10:0:2");
		Stand.until(() -> assistant.getMsgCount() == start + 1 && acks(failed) == 1);
		assertTrue(text(assistant, start).endsWith(",充值失败"));
		assertEquals(before, user.getBalance());

		terminal.send("$BDBYE", meId, 0, terminal.uuid(), (newer + 1) + ":12.5:10:1:2");
		Stand.until(() -> assistant.getMsgCount() == start + 2);
		assertTrue(text(assistant, start + 1).contains("成功充值10元,当前余额12.50元"));
		// The new balance is also written to the cached login user, which is saved asynchronously,
		// hence the wait.
		Stand.until(() -> "12.50".equals(JSON.parseObject(new CacheManager().get(GlobalConstant.LOGIN_USER_INFO, null), UserInfo.class).getBalance()));
		assertEquals("12.50", user.getBalance());

		// Four frames but only two messages (start+2 and start+3). The first frame is an older
		// balance query: it is still reported, but it does not move the balance from 12.50. The
		// second repeats the last recharge's time and adds nothing. The third is for another id
		// and adds nothing. The fourth, $BDRAD, reports a card binding.
		terminal.send("$BDBYE", meId, 0, terminal.uuid(), (newer - 5000) + ":3:0:1:1");
		terminal.send("$BDBYE", meId, 0, terminal.uuid(), (newer + 1) + ":12.5:10:1:2");
		terminal.send("$BDBYE", meId + 1, 0, terminal.uuid(), (newer + 1) + ":4:0:1:1");
		terminal.send("$BDRAD", meId, 0, terminal.uuid(), "100009:1");
		Stand.until(() -> assistant.getMsgCount() == start + 4);
		assertTrue(text(assistant, start + 2).startsWith("查询成功,您的账户余额为:3.00元\n收到日期:"));
		assertEquals("12.50", user.getBalance());
		assertTrue(text(assistant, start + 3).startsWith("绑定卡号:100009成功"));
	}

	@Test
	public void anotherCardInTheTerminalAsksToBindIt() {
		// MainActivity must be running for the bind dialog to appear. The terminal's card is
		// changed before linking so that it reports the other card.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		terminal.card = "100007";
		linkTerminal();
		terminal.send("$BDSTU", 0, 0, terminal.uuid(), "100007");
		Stand.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString().contains("100007"));
		// Confirming sends $BDCAD with the card number, and its answer brings the one-minute
		// toast.
		dialog.findViewById(R.id.btn_pos).performClick();

		Stand.until(() -> terminal.received.stream().anyMatch(f -> f.directive.equals("$BDCAD") && f.text().equals("100007")));
		Stand.until(() -> "你的消息大概于1分钟后发出".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The next status frame from the terminal, after the bind request, is what saves the new
		// beidouId to the user and the cache.
		terminal.send("$BDSTU", 0, 0, terminal.uuid(), "100007");
		Stand.until(() -> new CacheManager().get(GlobalConstant.LOGIN_USER_INFO, null).contains("\"beidouId\":\"100007\""));
		assertEquals("100007", Global.getInstance().getUserInfo().getBeidouId());
		assertEquals(0, Global.getInstance().getBeidouCardIsAssignedValue());
		main.destroy();
	}

	@Test
	public void thePositionScreenFollowsTheTerminal() {
		linkTerminal();
		// An RMC sentence: time, validity, latitude, N or S, longitude, E or W, speed, course and
		// a ddmmyy date. The manager stores the date as year-month-day.
		terminal.send("$BDRMC", 0, 0, terminal.uuid(), "083559.00,A,3954.1234,N,11623.5678,E,0.5,90.0,150624");
		Stand.until(() -> BeiDouManager.getInstance().getBeiDouInformation() != null
				&& "2024-06-15".equals(BeiDouManager.getInstance().getBeiDouInformation().getDate()));
		ActivityController<BeiDouformationActivity> screen = Robolectric.buildActivity(BeiDouformationActivity.class).setup();
		BeiDouformationActivity activity = screen.get();
		// Degrees are split from minutes in the ddmm.mmmm value, speed gets the knots unit, course
		// gets the degree sign, and validity A shows as "定位中".
		assertEquals("39°54.1234' N", shown(activity, R.id.bei_bou_formation_wzn));
		assertEquals("116°23.5678' E", shown(activity, R.id.bei_bou_formation_wze));
		assertEquals("0.5节", shown(activity, R.id.bei_bou_formation_sd));
		assertEquals("90.0°", shown(activity, R.id.bei_bou_formation_hx));
		assertEquals("2024-06-15", shown(activity, R.id.bei_bou_formation_rq));
		assertEquals("08:35:59", shown(activity, R.id.bei_bou_formation_sj));
		assertEquals("定位中", shown(activity, R.id.bei_bou_formation_zt));

		terminal.send("$BDRMC", 0, 0, terminal.uuid(), "083600.00,V,3954.2,N,11623.6,E,1.5,80.0,150624");
		// Validity V switches the status to "无法定位", and the other fields still update from the
		// same sentence.
		Stand.until(() -> shown(activity, R.id.bei_bou_formation_zt).equals("无法定位"));
		assertEquals("08:36:00", shown(activity, R.id.bei_bou_formation_sj));
		assertEquals("1.5节", shown(activity, R.id.bei_bou_formation_sd));
		screen.destroy();
		// Destroying the position screen clears the manager's isShow flag.
		assertFalse(BeiDouManager.getInstance().isShow());
	}

	private static String shown(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
