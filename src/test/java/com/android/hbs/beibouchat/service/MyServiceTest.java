/*
 * Robolectric tests of MyService's instant-messaging side. Before each test a new user is logged
 * in, the local blacklist is emptied, the service is linked to the IM server through Stand.linkIm,
 * and the test waits for a link-state broadcast holding 0; after each test the service is
 * unlinked. Messages come in three ways: through a RawClient acting as another user, through
 * Stand.im() sending as the server account, or by calling a CallBackP2P receiver directly. Results
 * are read from ConversationManager, from the broadcasts Stand records, and from the notification
 * manager's shadow.
 */
package com.android.hbs.beibouchat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.hbs.beibouchat.Application;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.ImageMessageBody;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.im.model.VoiceMessageBody;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.android.hbs.beibouchat.manager.WhetherFriendsOnline;
import com.android.hbs.beibouchat.my.model.BlackListInfo;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import org.briverel.entity.CBData;
import org.briverel.entity.MessageType;
import org.briverel.imchat.RawClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	/**
	 * A static counter, so each test logs in with a different number.
	 */
	private static int phone = 0;
	private ServiceController<MyService> service;
	private Application app;
	private String me;

	@Before
	public void linkIm() {
		app = (Application) RuntimeEnvironment.getApplication();
		Stand.login("1370000000" + (phone++));
		me = Global.getInstance().getUserInfo().getId();
		// FriendsListManager is a singleton, so a blacklist loaded by an earlier test would
		// otherwise still drop senders here.
		FriendsListManager.getInstance().loadBlackList(new java.util.ArrayList<BlackListInfo>());
		service = Stand.linkIm();
		Stand.until(() -> linkStates().contains(0));
	}

	@After
	public void unlink() throws Exception {
		Stand.unlink(service);
	}

	/**
	 * Collects, in the order they were sent, the state extra of every link-state broadcast; a
	 * broadcast without the extra gives -1.
	 */
	private List<Integer> linkStates() {
		List<Integer> states = new java.util.ArrayList<Integer>();
		for (Intent i : Stand.broadcasts()) {
			if ("com.android.hbs.beidouchat.action.LINKE_STATE".equals(i.getAction())) {
				states.add(i.getIntExtra("linke_state_parameter", -1));
			}
		}
		return states;
	}

	/**
	 * fields has to be ready-made JSON members without braces. For example, type TXT, from a, to b
	 * and "message":"x" give {"type":"TXT","fromUser":"a","toUser":"b","message":"x"}.
	 */
	private static String body(String type, String from, String to, String fields) {
		return "{\"type\":\"" + type + "\",\"fromUser\":\"" + from + "\",\"toUser\":\"" + to + "\"," + fields + "}";
	}

	@Test
	public void receivedMessagesLandInTheirConversation() throws Exception {
		// The client links as that id, and the try block closes it at the end.
		try (RawClient friend = new RawClient("30#bdxx")) {
			friend.send("send_message_p2p", null, body("TXT", "30#bdxx", me, "\"message\":\"你好\""), me);
			friend.send("send_message_p2p", null, body("IMAGE", "30#bdxx", me,
					"\"imageUrl\":\"http://x/a_100X_.jpg\",\"width\":40,\"height\":30,\"sizeKB\":\"2\""), me);
			friend.send("send_message_p2p", null, body("VOICE", "30#bdxx", me,
					"\"voiceUrl\":\"http://x/v.amr\",\"voiceSec\":5"), me);
			IMConversation conversation = ConversationManager.getInstance().getConversation("30#bdxx");
			// Three unread messages and none unacked on the server mean the service stored and
			// acknowledged each one.
			Stand.until(() -> ConversationManager.getInstance().getUnreadMsgCount("30#bdxx") == 3 && Stand.im().unacked(me) == 0);
			assertEquals(3, conversation.getMsgCount());
			assertEquals("你好", ((TextMessageBody) conversation.getMessage(0).getBody()).getMessage());
			ImageMessageBody image = (ImageMessageBody) conversation.getMessage(1).getBody();
			// The remote URL is the thumbnail URL with "_100X_" removed, so a_100X_.jpg becomes
			// a.jpg.
			assertEquals("http://x/a.jpg", image.getRemoteUrl());
			assertEquals("http://x/a_100X_.jpg", image.getThumbnailUrl());
			VoiceMessageBody voice = (VoiceMessageBody) conversation.getMessage(2).getBody();
			assertEquals(5, voice.getLength());
			// After receipt, the voice message's status is INPROGRESS.
			assertEquals(IMMessage.Status.INPROGRESS.toString(), conversation.getMessage(2).getStatus());
			// The notify broadcast carries the conversation id under the key PARANETER, spelled as
			// the code has it.
			Stand.until(() -> Stand.broadcasts().stream().anyMatch(
					i -> "com.android.hbs.beidouchat.action.MESSAGE_NOTIFY".equals(i.getAction())
							&& "30#bdxx".equals(i.getStringExtra("PARANETER"))));
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification text belongs to the last message received, the voice one.
			Stand.until(() -> !shadowOf(nm).getAllNotifications().isEmpty()
					&& "[语音]".equals(shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text")));

			// stored, and read back newest last by a fresh conversation and manager, as after a restart
			List<IMMessage> stored = new IMConversation(me, "30#bdxx").loadMoreMsgFromDB(999999999L, 10);
			// Loading from the database before a very large time returns newest first: voice, then
			// image, then text.
			assertEquals(Arrays.asList(IMMessage.Type.VOICE, IMMessage.Type.IMAGE, IMMessage.Type.TXT),
					Arrays.asList(stored.get(0).getType(), stored.get(1).getType(), stored.get(2).getType()));
			// A conversation that loads two messages holds them with the older one, the image, at
			// index 0.
			IMConversation reloaded = new IMConversation(me, "30#bdxx");
			reloaded.loadMoreMsgFromDB(999999999L, 2);
			assertEquals(IMMessage.Type.IMAGE, reloaded.getMessage(0).getType());
			// The constructor is private, so reflection builds a second manager; it has to find
			// the three unread messages in storage, not in memory.
			Constructor<ConversationManager> fresh = ConversationManager.class.getDeclaredConstructor();
			fresh.setAccessible(true);
			assertEquals(3, fresh.newInstance().getUnreadMsgCount("30#bdxx"));
		}
	}

	@Test
	public void aMessageOfAnotherTypeIsNotStored() throws Exception {
		try (RawClient friend = new RawClient("33#bdxx")) {
			// The LOCATION message is dropped and the text after it is stored. Nothing is filed
			// under an empty conversation id.
			friend.send("send_message_p2p", null, body("LOCATION", "33#bdxx", me, "\"lat\":39.9"), me);
			friend.send("send_message_p2p", null, body("TXT", "33#bdxx", me, "\"message\":\"到了\""), me);
			Stand.until(() -> ConversationManager.getInstance().getUnreadMsgCount("33#bdxx") == 1);
			assertEquals(0, ConversationManager.getInstance().getUnreadMsgCount(""));
			assertEquals(0, ConversationManager.getInstance().getConversation("").getMsgCount());
		}
	}

	@Test
	public void aNotifyWhoseBodyIsNotJsonKeepsTheLink() throws Exception {
		try (RawClient friend = new RawClient("34#bdxx")) {
			// A notify whose body is not JSON is still acknowledged, and the text sent afterwards
			// arrives, so the link stayed up.
			friend.send("send_notify_p2p", null, "not json", me);
			Stand.until(() -> Stand.im().unacked(me) == 0);
			friend.send("send_message_p2p", null, body("TXT", "34#bdxx", me, "\"message\":\"还在\""), me);
			Stand.until(() -> ConversationManager.getInstance().getConversation("34#bdxx").getMsgCount() == 1);
		}
	}

	@Test
	public void repeatsAndBlacklistedSendersAreDropped() {
		// CallBackP2P is an inner class, so it is created on the running service instance.
		MyService.CallBackP2P receiver = service.get().new CallBackP2P();
		// The second message reuses uuid u-1, so it is dropped: one message and one unread.
		receiver.callBackData(text("u-1", "31#bdxx", "one"), MessageType.TXT);
		receiver.callBackData(text("u-1", "31#bdxx", "one again"), MessageType.TXT);
		assertEquals(1, ConversationManager.getInstance().getConversation("31#bdxx").getMsgCount());
		assertEquals(1, ConversationManager.getInstance().getUnreadMsgCount("31#bdxx"));

		BlackListInfo black = new BlackListInfo();
		black.setId("32#bdxx");
		black.setName("bad");
		// The blacklist is loaded only now, so everything 32#bdxx sends after this is dropped.
		FriendsListManager.getInstance().loadBlackList(Arrays.asList(black));
		receiver.callBackData(text("u-2", "32#bdxx", "spam"), MessageType.TXT);
		assertEquals(0, ConversationManager.getInstance().getConversation("32#bdxx").getMsgCount());
		assertEquals(0, ConversationManager.getInstance().getUnreadMsgCount("32#bdxx"));
	}

	/**
	 * Builds a minimal CBData with only a uuid, a sender and the text.
	 */
	private static CBData text(String uuid, String from, String message) {
		org.briverel.entity.TextMessageBody body = new org.briverel.entity.TextMessageBody();
		body.setUuId(uuid);
		body.setFromUser(from);
		body.setMessage(message);
		CBData data = new CBData();
		data.setMsgBody(body);
		return data;
	}

	@Test
	public void serverTextsFollowTheirType() {
		String before = Global.getInstance().getUserInfo().getBalance();
		// newer is the user's stored time plus 1000 ms, so callbacks carrying it count as later
		// than the stored info.
		long newer = Long.parseLong(Global.getInstance().getUserInfo().getTime()) + 1000;
		// A NO_BDCARD text is turned into a broadcast that carries the text.
		serverText("NO_BDCARD", "请先绑定北斗卡");
		Stand.until(() -> Stand.broadcasts().stream().anyMatch(
				i -> "com.android.hbs.beidouchat.action.BEI_DOU_MESSAGE_NOTIFY".equals(i.getAction())
						&& "请先绑定北斗卡".equals(i.getStringExtra("text"))));

		// The callback text is colon separated. With the fourth field 0, the assistant
		// conversation gets a failure message and the balance stays as it was. With 1, the balance
		// becomes 12.50.
		serverText("PREPAID_CALLBACK", newer + ":12.5:10:0:2");
		IMConversation assistant = ConversationManager.getInstance().getConversation(ApiServer.ASSISTANT);
		Stand.until(() -> assistant.getMsgCount() == 1);
		assertTrue(((TextMessageBody) assistant.getMessage(0).getBody()).getMessage().contains("充值失败"));
		assertEquals(before, Global.getInstance().getUserInfo().getBalance());

		serverText("PREPAID_CALLBACK", newer + ":12.5:10:1:2");
		Stand.until(() -> assistant.getMsgCount() == 2);
		assertTrue(((TextMessageBody) assistant.getMessage(1).getBody()).getMessage().contains("成功充值10元,当前余额12.50元"));
		assertEquals("12.50", Global.getInstance().getUserInfo().getBalance());

		// A timestamp 5000 ms earlier, with last field 1, produces a query reply showing 3.00, and
		// the stored balance stays 12.50.
		serverText("PREPAID_CALLBACK", (newer - 5000) + ":3:0:1:1");
		Stand.until(() -> assistant.getMsgCount() == 3);
		assertTrue(((TextMessageBody) assistant.getMessage(2).getBody()).getMessage().startsWith("查询成功,您的账户余额为:3.00元"));
		assertEquals("12.50", Global.getInstance().getUserInfo().getBalance());
		// Server texts go to the assistant conversation, never to one under the user's own id.
		assertFalse(ConversationManager.getInstance().getConversation(me).getMsgCount() > 0);
	}

	private void serverText(String type, String text) {
		JSONObject content = new JSONObject();
		content.put("type", type);
		content.put("text", text);
		content.put("userId", me);
		// The content is serialized and then serialized again as a string, so the message field
		// holds the JSON text as an escaped string value.
		Stand.im().sendP2P(ApiServer.SERVER_IM_ID, me, body("TXT", ApiServer.SERVER_IM_ID, me,
				"\"message\":" + JSON.toJSONString(content.toJSONString())));
	}

	@Test
	public void presenceAndKickOffAreBroadcastAndTheRetryRelinks() throws Exception {
		// The friendship is set up on the server, and the friend's id is also added to the user's
		// friends list.
		Stand.api().befriend(Stand.api().user(me), new ApiServer.User() { { id = "40#bdxx"; } });
		Stand.api().users.get(me).friends.add("40#bdxx");
		try (RawClient friend = new RawClient("40#bdxx")) {
			// The friend's client coming online must show as online, and a FRIENDS_OFFLINE
			// broadcast with status 6000 and the friend's id must follow.
			Stand.until(() -> Boolean.TRUE.equals(WhetherFriendsOnline.getInstance().getFriendsStatus("40#bdxx", app)));
			Stand.until(() -> Stand.broadcasts().stream().anyMatch(
					i -> "com.android.hbs.beidouchat.action.FRIENDS_OFFLINE".equals(i.getAction())
							&& i.getIntExtra("status", 0) == 6000 && "40#bdxx".equals(i.getStringExtra("userId"))));
		}
		// Closing the friend's client turns its status to offline.
		Stand.until(() -> Boolean.FALSE.equals(WhetherFriendsOnline.getInstance().getFriendsStatus("40#bdxx", app)));

		// A second client linking as the same user must lead to link states 5 and 3 being
		// broadcast.
		try (RawClient second = new RawClient(me)) {
			Stand.until(() -> linkStates().contains(5) && linkStates().contains(3));
		}
		// the retry the conversation tab offers then
		Stand.until(() -> !Stand.im().isOnline(me));
		// The LINKE_TO_IM broadcast relinks the service, and the server then sees the user online
		// again.
		app.sendBroadcast(new Intent("com.android.hbs.beidouchat.action.LINKE_TO_IM"));
		Stand.until(() -> Stand.im().isOnline(me));
	}

	@Test
	public void aFriendOnlineBeforeTheLoginShowsOnline() throws Exception {
		// The service is unlinked first so the friend is online before the user links.
		Stand.unlink(service);
		Stand.api().befriend(Stand.api().user(me), new ApiServer.User() { { id = "41#bdxx"; } });
		try (RawClient friend = new RawClient("41#bdxx")) {
			// Relinking while the friend is already online; the status must come from the query
			// that runs after linking, which ends in a FRIENDS_UPDATA broadcast.
			service = Stand.linkIm();
			// nothing asked yet, as after the app starts
			WhetherFriendsOnline.getInstance().setQuery(false);
			Stand.until(() -> WhetherFriendsOnline.getInstance().getFriendsStatus("41#bdxx", app) && Stand.broadcasts().stream()
					.anyMatch(i -> "com.android.hbs.beidouchat.action.FRIENDS_UPDATA".equals(i.getAction())));
		}
	}
}
