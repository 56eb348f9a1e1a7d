/*
 * Tests of the IM SDK singletons IMChat and IMChatManager, run against two servers. One is the
 * shared server from Stand.im(), on which token "tok-u1" logs in "u1". The other is a QuietServer
 * that answers only logins and upload tokens. Callbacks push what they get into blocking queues,
 * and tests poll these with a five-second limit. A RawClient plays the second user "u2". After
 * each test the channel is closed and the client thread joined, so the next test starts from an
 * unlinked SDK.
 */
package org.briverel.imchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.briverel.callbacnk.IMCallBackFriend;
import org.briverel.callbacnk.IMCallBackGroupList;
import org.briverel.callbacnk.IMCallBackUpload;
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
	/**
	 * Static, so the server is started and its token registered only once for all tests.
	 */
	private static ImServer server;
	/**
	 * JUnit builds a new test instance for each test, so these queues always start empty. p2p and
	 * group get incoming messages, results gets command answers, and notices gets the codes passed
	 * to the notice callback.
	 */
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
		// The client reference is read before the channel is closed. It is null when the test
		// never connected; otherwise its thread gets up to 5 s to end before the next test links
		// again.
		NettyClient client = IMChat.getInstance().getClient();
		IMChatManager.getInstance().closeChannel();
		if (client != null) {
			client.join(5000);
		}
	}

	private CBData login(String token) throws Exception {
		// The callbacks route p2p messages, group messages and notice codes into their queues;
		// 6000 is the timeout given to connect.
		IMChat.getInstance().connect((data, type) -> p2p.add(data), (data, type) -> group.add(data),
				(data, code) -> notices.add(code), null, (id, data) -> { }, 6000);
		IMChatManager.getInstance().loginToken("u1", token, (data, status) -> results.add(data));
		// Yields null when no login answer comes within 5 s.
		return (CBData) results.poll(5, TimeUnit.SECONDS);
	}

	private Object result() throws InterruptedException {
		return results.poll(5, TimeUnit.SECONDS);
	}

	/** Links a server that logs the client in and answers no other request on its own. */
	private QuietServer quiet() throws Exception {
		QuietServer server = new QuietServer();
		// Links to the QuietServer on the loopback address instead of the shared server.
		IMChat.getInstance().connect("127.0.0.1", server.port(), (data, type) -> p2p.add(data), (data, type) -> group.add(data),
				(data, code) -> notices.add(code), null, (id, data) -> { }, 6000);
		IMChatManager.getInstance().loginToken("u1", "any", (data, status) -> results.add(data));
		// QuietServer answers send_token for every token except "unanswered", so the token "any"
		// always logs in.
		assertTrue(((CBData) result()).isStatus());
		return server;
	}

	/** A file of three bytes, as a picture or voice to send. */
	private static String file() throws Exception {
		// Removed when the JVM exits, so repeated runs leave no files behind.
		File file = File.createTempFile("upload", ".jpg");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		return file.getPath();
	}

	private IMCallBackUpload upload(List<Double> progress) {
		return new IMCallBackUpload() {
			// Upload outcomes go into results, and progress rates into the caller's list.
			public void callBackData(CBData obj) { results.add(obj); }
			public void uploading(double rate) { progress.add(rate); }
		};
	}

	private static String body(String json) {
		// Sets fromUser to "u2" and toUser to "u1", so the body reads as a message sent from u2 to
		// u1.
		return JSON.parseObject(json).fluentPut("fromUser", "u2").fluentPut("toUser", "u1").toJSONString();
	}

	@Test
	public void groupRound() throws Exception {
		assertTrue(login("tok-u1").isStatus());
		try (RawClient u2 = new RawClient("u2")) {
			IMChatManager.getInstance().createGroup("g1", data -> results.add(data));
			assertTrue(((CBData) result()).isStatus());
			// u2 joins g1 over its raw connection, so that the member list and the group messages
			// below involve both users.
			u2.send("send_join_topic", "j", "g1");
			assertTrue(u2.next("resp_join_topic").getBooleanValue("ok"));
			IMChatManager.getInstance().getGroupList(new IMCallBackGroupList() {
				public void callBackData(String[] ids) { results.add(ids); }
				public void callBackError(boolean res, String id) { results.add(id); }
			});
			// Only g1 exists for u1, so the group list is exactly that one id.
			assertArrayEquals(new String[] { "g1" }, (String[]) result());
			IMChatManager.getInstance().getGroupFriend("g1", new IMCallBackFriend() {
				public void callBackData(List<FriendEntity> fes) { results.add(fes); }
				public void callBackError(boolean res, String id) { results.add(id); }
			});
			@SuppressWarnings("unchecked")
			List<FriendEntity> members = (List<FriendEntity>) result();
			// The members are listed in join order: the creator u1 first, then u2.
			assertEquals("u1", members.get(0).getClientId());
			assertEquals("u2", members.get(1).getClientId());

			IMChatManager.getInstance().sendGroupMsgTxt("hello all", "g1", data -> results.add(data));
			assertTrue(((CBData) result()).isStatus());
			// In the relayed frame the group id is the second element of obj.
			assertEquals("g1", u2.next("receive_message_topic").getJSONArray("obj").getString(1));
			// The arguments are the command, a null repo, the message JSON and the group, so the
			// SDK receives a group text from u2.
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
		// Polls for up to 50 × 50 ms = 2.5 s for the server to see u1 go offline.
		for (int i = 0; i < 50 && server.isOnline("u1"); i++) {
			Thread.sleep(50);
		}
		assertFalse(server.isOnline("u1"));
		// Once the client thread has ended, an empty notices queue shows that logout raised no
		// network error notice.
		IMChat.getInstance().getClient().join(5000);
		assertTrue(notices.isEmpty());
	}

	@Test
	public void anUnansweredCommandGivesTheTimeoutAnswer() throws Exception {
		assertTrue(login("tok-u1").isStatus());
		// 200 rounds, each with its own repo "p0" to "p199". Every one must come back as the fixed
		// timeout JSON, so no round picks up another's answer.
		for (int i = 0; i < 200; i++) {
			assertEquals("{\"ok\":false,\"msg\":\"The request timeout\"}", IMChatManager.getInstance()
					.otherCMD("{\"cmd\":\"send_ping\",\"obj\":[],\"repo\":\"p" + i + "\"}", "p" + i, 5));
		}
	}

	@Test
	public void aTextAfterRcLoginArrives() throws Exception {
		assertTrue(login("tok-u1").isStatus());
		try (RawClient u2 = new RawClient("u2")) {
			// The channel is closed and then rebuilt with rcLogin, and a text sent afterwards must
			// still reach u2.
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
		// Ten close-and-login cycles in quick succession; the 30 s timeout fails the test rather
		// than letting a stuck login hang it.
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
		SendMessage.getInstance().send(IMMessage.createSendMessage(IMMessage.Type.TXT), "too soon", "u2", data -> results.add(data));
		// With no link yet, the send fails through its callback instead of waiting.
		assertFalse(((CBData) result()).isStatus());
		assertTrue(login("tok-u1").isStatus());
		try (RawClient u2 = new RawClient("u2")) {
			SendMessage.getInstance().send(IMMessage.createSendMessage(IMMessage.Type.TXT), "in time", "u2", data -> results.add(data));
			assertTrue(((CBData) result()).isStatus());
			assertEquals("in time", JSON.parseObject(u2.next("receive_message_p2p").getJSONArray("obj").getString(0)).getString("message"));
		}
	}

	@Test
	public void refusedLoginGivesTheServersReason() throws Exception {
		CBData data = login("wrong");
		assertFalse(data.isStatus());
		// The server's refusal text is passed through unchanged in the CBData message.
		assertEquals("token无效,请重新登录", data.getMsg());
		// A refused token never brings u1 online on the server.
		assertFalse(server.isOnline("u1"));
		// the refused client closes its channel itself
		IMChat.getInstance().getClient().join(5000);
	}

	@Test
	public void bodiesAreReadByType() throws Exception {
		assertTrue(login("tok-u1").isStatus());
		try (RawClient u2 = new RawClient("u2")) {
			// A LOCATION body without a uuid still becomes a LocationMessageBody, whose uuid is
			// null.
			u2.send("send_message_p2p", null, body("{\"type\":\"LOCATION\"}"), "u1");
			CBData location = p2p.poll(5, TimeUnit.SECONDS);
			assertTrue(location.getMsgBody() instanceof LocationMessageBody);
			assertNull(location.getMsgBody().getUuId());

			u2.send("send_message_p2p", null, body("{\"type\":\"NOTIFY\",\"notifyCode\":1001,\"notifyMsg\":\"u2\"}"), "u1");
			assertEquals(1001, ((NotifyMessageBody) p2p.poll(5, TimeUnit.SECONDS).getMsgBody()).getNotifyCode());

			// LABLE keeps its own message type but carries a plain text body.
			u2.send("send_message_p2p", null, body("{\"type\":\"LABLE\",\"message\":\"tag\"}"), "u1");
			CBData label = p2p.poll(5, TimeUnit.SECONDS);
			assertEquals(MessageType.LABLE, label.getMsgType());
			assertEquals("tag", ((TextMessageBody) label.getMsgBody()).getMessage());

			// A body that is not JSON arrives with no type and no body; its raw text is kept in
			// the message.
			u2.send("send_message_p2p", null, "not json", "u1");
			CBData raw = p2p.poll(5, TimeUnit.SECONDS);
			assertNull(raw.getMsgType());
			assertNull(raw.getMsgBody());
			assertTrue(raw.getMsg().contains("not json"));
		}
	}

	/** Runs the call on a thread of its own; tells whether it returned within 5 s. */
	private static boolean returns(Runnable call) throws InterruptedException {
		// The thread is not interrupted. If the call never returns, it keeps running and the
		// method reports false after 5 s.
		Thread thread = new Thread(call);
		thread.start();
		thread.join(5000);
		return !thread.isAlive();
	}

	// the waits for replies: each ends at its own timeout, and a late reply is not kept
	@Test
	public void anUnansweredRequestReturnsAfterItsTimeout() throws Exception {
		try (QuietServer server = quiet()) {
			assertTrue(returns(() -> IMChatManager.getInstance().exitGroup("g1", data -> results.add(data), 100)));
			// The callback has already been given its CBData by the time exitGroup returns, so
			// poll() needs no wait.
			assertEquals("请求成功.", ((CBData) results.poll()).getMsg());
		}
	}

	@Test
	public void aRequestWaitsForTheTimeoutItIsGiven() throws Exception {
		try (QuietServer server = quiet()) {
			long start = System.currentTimeMillis();
			assertTrue(returns(() -> IMChatManager.getInstance().exitGroup("g1", data -> results.add(data), 2500)));
			// At least 2500 ms have passed, so the wait lasted the full timeout given and did not
			// end early.
			assertTrue(System.currentTimeMillis() - start >= 2500);
		}
	}

	@Test
	public void aReplyAfterItsTimeoutIsDropped() throws Exception {
		try (QuietServer server = quiet()) {
			assertTrue(returns(() -> IMChatManager.getInstance().exitGroup("g1", data -> results.add(data), 100)));
			// Answers the timed-out exitGroup request late. A second request then runs, and
			// afterwards the receive queues must hold neither the late reply nor the second
			// request's entry.
			server.answer(server.received.get(server.received.size() - 1));
			assertTrue(returns(() -> IMChatManager.getInstance().exitGroup("g1", data -> results.add(data), 500)));
			assertTrue(IMChatManager.getInstance().getReceiveQueues().isEmpty());
		}
	}

	@Test
	public void anUnansweredLoginReturnsAfterItsTimeout() throws Exception {
		try (QuietServer server = new QuietServer()) {
			// Null callbacks and a 300 timeout; the login below uses the one token QuietServer
			// never answers.
			IMChat.getInstance().connect("127.0.0.1", server.port(), null, null, null, null, null, 300);
			long start = System.currentTimeMillis();
			assertTrue(returns(() -> IMChatManager.getInstance().loginToken("u1", "unanswered", (data, status) -> results.add(data))));
			// The login gives up within 1500 ms, well before the five-second bound of returns.
			assertTrue(System.currentTimeMillis() - start < 1500);
		}
	}

	@Test
	public void aRefusedLoginReportsNoNetworkError() throws Exception {
		// A refused login with the notice callback set; its channel closes without sending any
		// notice code.
		assertFalse(login("wrong").isStatus());
		IMChat.getInstance().getClient().join(5000);
		assertTrue(notices.isEmpty());
	}

	@Test
	public void theFriendListAfterLogoutAnswersAnError() throws Exception {
		assertTrue(login("tok-u1").isStatus());
		// The overload without a callback. The friend list request after it reaches the callback's
		// error branch with the send-failure text.
		IMChatManager.getInstance().logout();
		IMChatManager.getInstance().getFriends(new IMCallBackFriend() {
			public void callBackData(List<FriendEntity> fes) { results.add(fes); }
			public void callBackError(boolean res, String id) { results.add(id); }
		});
		assertEquals("网络异常发送失败.", result());
	}

	@Test
	public void aFailedUploadSendsNoMessage() throws Exception {
		String file = file();
		List<Double> progress = new CopyOnWriteArrayList<Double>();
		try (QuietServer server = quiet()) {
			// Four uploads, each with a 300 timeout. QuietServer hands out upload tokens, but its
			// /upload answers 500, so each one reports failure through its callback.
			IMChatManager.getInstance().sendP2PMsgVoice(null, file, 2, "u2", upload(progress), 300);
			IMChatManager.getInstance().sendP2PMsgImage(null, file, false, "u2", upload(progress), 300, null, 1, 1);
			IMChatManager.getInstance().sendGroupMsgVoice(null, file, 2, "g1", upload(progress), 300);
			IMChatManager.getInstance().sendGroupMsgImage(null, file, false, "g1", upload(progress), 300);
			for (int i = 0; i < 4; i++) {
				assertFalse(((CBData) result()).isStatus());
			}
			// No send_message command may follow a failed upload, whether p2p or group.
			assertFalse(server.received.stream().anyMatch(req -> req.getString("cmd").startsWith("send_message")));
		}
	}

	@Test
	public void anUploadThatCannotConnectStopsItsProgress() throws Exception {
		String file = file();
		List<Double> progress = new CopyOnWriteArrayList<Double>();
		try (QuietServer server = quiet()) {
			// Set before the voice upload asks for its token, so the token carries this loopback
			// address on port 1, where no connection is expected.
			server.upUrl = "http://127.0.0.1:1/upload";
			IMChatManager.getInstance().sendP2PMsgVoice(null, file, 2, "u2", upload(progress), 300);
			assertFalse(((CBData) result()).isStatus());
			// Progress counted at the failure must not grow in the next 1.5 s, which shows the
			// progress reports stopped.
			int ticks = progress.size();
			Thread.sleep(1500);
			assertEquals(ticks, progress.size());
		}
	}
}
