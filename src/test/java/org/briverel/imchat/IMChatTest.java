package org.briverel.imchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.briverel.callbacnk.IMCallBackFriend;
import org.briverel.callbacnk.IMCallBackGroupList;
import org.briverel.entity.CBData;
import org.briverel.entity.FriendEntity;
import org.briverel.entity.LocationMessageBody;
import org.briverel.entity.MessageType;
import org.briverel.entity.NotifyMessageBody;
import org.briverel.entity.TextMessageBody;
import org.briverel.imconnect.NettyClient;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.utils.SendMessage;

import stubs.im.ImServer;

@RunWith(RobolectricTestRunner.class)
public class IMChatTest {
	private static ImServer server;
	private final BlockingQueue<CBData> p2p = new LinkedBlockingQueue<CBData>();
	private final BlockingQueue<CBData> group = new LinkedBlockingQueue<CBData>();
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	private final BlockingQueue<Integer> notices = new LinkedBlockingQueue<Integer>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = Stand.im();
		server.registerToken("tok-u1", "u1");
	}

	@After
	public void close() throws Exception {
		NettyClient client = IMChat.getInstance().getClient();
		IMChatManager.getInstance().closeChannel();
		if (client != null) {
			client.join(5000);
		}
	}

	private CBData login(String token) throws Exception {
		IMChat.getInstance().connect((data, type) -> p2p.add(data), (data, type) -> group.add(data),
				(data, code) -> notices.add(code), null, (id, data) -> { }, 6000);
		IMChatManager.getInstance().loginToken("u1", token, (data, status) -> results.add(data));
		return (CBData) results.poll(5, TimeUnit.SECONDS);
	}

	private Object result() throws InterruptedException {
		return results.poll(5, TimeUnit.SECONDS);
	}

	private static String body(String json) {
		return JSON.parseObject(json).fluentPut("fromUser", "u2").fluentPut("toUser", "u1").toJSONString();
	}

	@Test
	public void groupRound() throws Exception {
		assertTrue(login("tok-u1").isStatus());
		try (RawClient u2 = new RawClient("u2")) {
			IMChatManager.getInstance().createGroup("g1", data -> results.add(data));
			assertTrue(((CBData) result()).isStatus());
			u2.send("send_join_topic", "j", "g1");
			assertTrue(u2.next("resp_join_topic").getBooleanValue("ok"));
			IMChatManager.getInstance().getGroupList(new IMCallBackGroupList() {
				public void callBackData(String[] ids) { results.add(ids); }
				public void callBackError(boolean res, String id) { results.add(id); }
			});
			assertArrayEquals(new String[] { "g1" }, (String[]) result());
			IMChatManager.getInstance().getGroupFriend("g1", new IMCallBackFriend() {
				public void callBackData(List<FriendEntity> fes) { results.add(fes); }
				public void callBackError(boolean res, String id) { results.add(id); }
			});
			@SuppressWarnings("unchecked")
			List<FriendEntity> members = (List<FriendEntity>) result();
			assertEquals("u1", members.get(0).getClientId());
			assertEquals("u2", members.get(1).getClientId());

			IMChatManager.getInstance().sendGroupMsgTxt("hello all", "g1", data -> results.add(data));
			assertTrue(((CBData) result()).isStatus());
			assertEquals("g1", u2.next("receive_message_topic").getJSONArray("obj").getString(1));
			u2.send("send_message_topic", null, "{\"type\":\"TXT\",\"message\":\"back\",\"fromUser\":\"u2\"}", "g1");
			CBData got = group.poll(5, TimeUnit.SECONDS);
			assertEquals("g1", got.getMsgBody().getGroupName());
			assertEquals("back", ((TextMessageBody) got.getMsgBody()).getMessage());
		}
	}

	@Test
	public void logoutLeavesTheServerWithoutANetworkError() throws Exception {
		assertTrue(login("tok-u1").isStatus());
		assertTrue(server.isOnline("u1"));
		IMChatManager.getInstance().logout(msg -> results.add(msg));
		assertTrue(JSON.parseObject((String) result()).getBooleanValue("ok"));
		for (int i = 0; i < 50 && server.isOnline("u1"); i++) {
			Thread.sleep(50);
		}
		assertFalse(server.isOnline("u1"));
		IMChat.getInstance().getClient().join(5000);
		assertTrue(notices.isEmpty());
	}

	@Test
	public void anUnansweredCommandGivesTheTimeoutAnswer() throws Exception {
		assertTrue(login("tok-u1").isStatus());
		for (int i = 0; i < 200; i++) {
			assertEquals("{\"ok\":false,\"msg\":\"The request timeout\"}", IMChatManager.getInstance()
					.otherCMD("{\"cmd\":\"send_ping\",\"obj\":[],\"repo\":\"p" + i + "\"}", "p" + i, 5));
		}
	}

	@Test
	public void aTextAfterRcLoginArrives() throws Exception {
		assertTrue(login("tok-u1").isStatus());
		try (RawClient u2 = new RawClient("u2")) {
			IMChatManager.getInstance().closeChannel();
			IMChatManager.getInstance().rcLogin();
			IMChatManager.getInstance().sendP2PMsgTxt("again", "u2", data -> results.add(data));
			assertTrue(((CBData) result()).isStatus());
			assertEquals("again", JSON.parseObject(u2.next("receive_message_p2p").getJSONArray("obj").getString(0)).getString("message"));
		}
	}

	// a lost login leaves loginToken waiting for its answer
	@Test(timeout = 30000)
	public void quickRelinksKeepTheLogin() throws Exception {
		for (int i = 0; i < 10; i++) {
			IMChatManager.getInstance().closeChannel();
			assertTrue(login("tok-u1").isStatus());
			assertTrue(server.isOnline("u1"));
		}
	}

	@Test
	public void aTextBeforeTheFirstLinkFailsAndTheNextArrives() throws Exception {
		// a new SDK, as when the app starts
		Field chat = IMChat.class.getDeclaredField("chat");
		chat.setAccessible(true);
		chat.set(null, null);
		SendMessage.getInstance().Send(IMMessage.createSendMessage(IMMessage.Type.TXT), "too soon", "u2", data -> results.add(data));
		assertFalse(((CBData) result()).isStatus());
		assertTrue(login("tok-u1").isStatus());
		try (RawClient u2 = new RawClient("u2")) {
			SendMessage.getInstance().Send(IMMessage.createSendMessage(IMMessage.Type.TXT), "in time", "u2", data -> results.add(data));
			assertTrue(((CBData) result()).isStatus());
			assertEquals("in time", JSON.parseObject(u2.next("receive_message_p2p").getJSONArray("obj").getString(0)).getString("message"));
		}
	}

	@Test
	public void refusedLoginGivesTheServersReason() throws Exception {
		CBData data = login("wrong");
		assertFalse(data.isStatus());
		assertEquals("token无效,请重新登录", data.getMsg());
		assertFalse(server.isOnline("u1"));
		// the refused client closes its channel itself
		IMChat.getInstance().getClient().join(5000);
	}

	@Test
	public void bodiesAreReadByType() throws Exception {
		assertTrue(login("tok-u1").isStatus());
		try (RawClient u2 = new RawClient("u2")) {
			u2.send("send_message_p2p", null, body("{\"type\":\"LOCATION\"}"), "u1");
			CBData location = p2p.poll(5, TimeUnit.SECONDS);
			assertTrue(location.getMsgBody() instanceof LocationMessageBody);
			assertNull(location.getMsgBody().getUuId());

			u2.send("send_message_p2p", null, body("{\"type\":\"NOTIFY\",\"notifyCode\":1001,\"notifyMsg\":\"u2\"}"), "u1");
			assertEquals(1001, ((NotifyMessageBody) p2p.poll(5, TimeUnit.SECONDS).getMsgBody()).getNotifyCode());

			u2.send("send_message_p2p", null, body("{\"type\":\"LABLE\",\"message\":\"tag\"}"), "u1");
			CBData label = p2p.poll(5, TimeUnit.SECONDS);
			assertEquals(MessageType.LABLE, label.getMsgType());
			assertEquals("tag", ((TextMessageBody) label.getMsgBody()).getMessage());

			u2.send("send_message_p2p", null, "not json", "u1");
			CBData raw = p2p.poll(5, TimeUnit.SECONDS);
			assertNull(raw.getMsgType());
			assertNull(raw.getMsgBody());
			assertTrue(raw.getMsg().contains("not json"));
		}
	}
}
