/*
 * Tests the conversation list on MainActivity. It checks that rows are ordered by their latest
 * message, that unread counts show on the rows and on the bottom tab, that clicks open a chat or
 * are refused, and that deleting a row works. It also checks that the title and error bar follow
 * LINKE_STATE broadcasts, and that a scanned QR code opens a profile or a web page. Messages are
 * put straight into ConversationManager before the screen opens, so the list is built from them
 * when it loads. The scan helper drives CaptureZxingActivity with a shadow camera and a fake
 * surface, then hands the scanner's result back to MainActivity.
 */
package com.android.hbs.beibouchat.im.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.MainActivity;
import com.android.hbs.beibouchat.im.activity.chat.ChatActivity;
import com.android.hbs.beibouchat.im.activity.chat.GoodFriendInformationActivity;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.android.hbs.beibouchat.my.activity.CaptureZxingActivity;
import com.android.hbs.beibouchat.my.activity.WebViewActivity;
import com.android.hbs.beibouchat.utils.IdConversionUtils;
import com.android.hbs.beidouchat.im.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatAllHistoryFragmentTest {
	private static int phone = 0;
	private String me;
	private MainActivity main;

	@Before
	public void login() {
		Stand.login("1372000000" + (phone++));
		me = Global.getInstance().getUserInfo().getId();
		// Each test starts with the terminal marked as not logged in. theTitleFollowsTheLink shows
		// that the scan icon depends on this flag.
		Global.getInstance().setIsBeiDouLogin(false);
	}

	private void open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list lives in a fragment, so the test waits until its view can be found.
		Stand.until(() -> main.findViewById(R.id.history_list) != null);
	}

	private void received(String friend, String text, long time) {
		// friend + time gives each message its own id. Each call also adds one unread count, so
		// three calls give a tab total of 3.
		IMMessage message = IMMessage.createReceiveMessage(IMMessage.Type.TXT, friend + time);
		message.addBody(new TextMessageBody(text));
		message.setChatType(IMMessage.ChatType.Chat);
		message.setReceipt(friend);
		message.setUserName(me);
		message.setMsgTime(time);
		ConversationManager.getInstance().getConversation(friend).addMessage(message);
		ConversationManager.getInstance().addUnreadMsgCount(friend, 1);
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.history_list);
	}

	/** The rows of these friends, in the order the list shows them. */
	private List<Integer> rowsOf(String... friends) {
		List<Integer> rows = new ArrayList<Integer>();
		// Other conversations, such as the assistant's, may also be listed. Positions are
		// therefore collected and compared with each other, never taken as fixed indices.
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			String user = ((IMConversation) list().getAdapter().getItem(i)).getUserName();
			for (String friend : friends) {
				if (friend.equals(user)) {
					rows.add(i);
				}
			}
		}
		return rows;
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void conversationsShowNewestFirstOpenAndDelete() {
		IMUser friend = new IMUser("60#bdxx", "老周");
		FriendsListManager.getInstance().addFriends(friend);
		received("60#bdxx", "早", 1000L);
		received("61#bdxx", "午", 3000L);
		received("61#bdxx", "晚", 5000L);
		// 61 has the latest message (time 5000), so it is listed first with 2 unread. 60 has 1
		// unread, and the tab shows 3. Only 60 was added as a friend, so its row shows the
		// nickname.
		open();

		List<Integer> rows = rowsOf("60#bdxx", "61#bdxx");
		assertEquals(2, rows.size());
		View newest = list().getAdapter().getView(rows.get(0), null, list());
		assertEquals("晚", text(newest, R.id.message));
		assertEquals("2", text(newest, R.id.unread_msg_number));
		View older = list().getAdapter().getView(rows.get(1), null, list());
		assertEquals("老周", text(older, R.id.name));
		assertEquals("3", text(main.findViewById(R.id.main_bottom), R.id.unread_msg_number));

		// The click passes the conversation id and the friend's nickname to ChatActivity.
		list().performItemClick(older, rows.get(1), 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("60#bdxx", chat.getStringExtra("userId"));
		assertEquals("老周", chat.getStringExtra("userName"));

		// Deleting empties the conversation both in memory and in the database. The load is
		// bounded by a time far above every message and a limit of 10, and it still finds nothing.
		// The row disappears and the tab drops to 60's single unread.
		newest.findViewById(R.id.item_right).performClick();
		assertEquals(0, ConversationManager.getInstance().getConversation("61#bdxx").getMsgCount());
		assertEquals(0, new IMConversation(me, "61#bdxx").loadMoreMsgFromDB(999999999L, 10).size());
		assertEquals(1, rowsOf("60#bdxx", "61#bdxx").size());
		assertEquals("1", text(main.findViewById(R.id.main_bottom), R.id.unread_msg_number));
	}

	@Test
	public void aConversationWithOneselfDoesNotOpen() {
		// A conversation under my own id is refused with a toast, and no activity starts.
		received(me, "备忘", 2000L);
		open();
		int row = rowsOf(me).get(0);
		list().performItemClick(list().getAdapter().getView(row, null, list()), row, 0);
		assertEquals(main.getString(R.string.Cant_chat_with_yourself), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private View view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void linkState(int state) {
		main.sendBroadcast(new Intent("com.android.hbs.beidouchat.action.LINKE_STATE").putExtra("linke_state_parameter", state));
		Stand.until(() -> true);
	}

	@Test
	public void theTitleFollowsTheLink() {
		open();
		// State 4 shows the linking title and spinner. State 2 shows not-connected and the error
		// bar with network-unavailable. State 1 only changes the error text to unable-to-connect.
		linkState(4);
		assertEquals(main.getString(R.string.link_hint), text(main, R.id.message_title));
		assertEquals(View.VISIBLE, view(main, R.id.progressBar1).getVisibility());
		linkState(2);
		assertEquals(main.getString(R.string.not_connected), text(main, R.id.message_title));
		assertEquals(View.VISIBLE, view(main, R.id.rl_error_item).getVisibility());
		assertEquals(main.getString(R.string.network_unavailable), text(main, R.id.tv_connect_errormsg));
		linkState(1);
		assertEquals(main.getString(R.string.unable_to_connect), text(main, R.id.tv_connect_errormsg));

		// Clicking the error bar goes back to the linking title and asks for an IM link through a
		// LINKE_TO_IM broadcast.
		view(main, R.id.rl_error_item).performClick();
		assertEquals(main.getString(R.string.link_hint), text(main, R.id.message_title));
		assertEquals("com.android.hbs.beidouchat.action.LINKE_TO_IM",
				Stand.broadcasts().get(Stand.broadcasts().size() - 1).getAction());

		Global.getInstance().setIsBeiDouLogin(true);
		// State 8 with the BeiDou login set shows the session title and hides both the error bar
		// and the scan icon. State 0 without the login brings the scan icon back.
		linkState(8);
		assertEquals(main.getString(R.string.session), text(main, R.id.message_title));
		assertEquals(View.GONE, view(main, R.id.rl_error_item).getVisibility());
		assertEquals(View.GONE, view(main, R.id.iv_richscan).getVisibility());
		Global.getInstance().setIsBeiDouLogin(false);
		linkState(0);
		assertEquals(View.VISIBLE, view(main, R.id.iv_richscan).getVisibility());
	}

	/** Scans the text as the camera would see it, and hands the scanner's answer back to the list. */
	private Intent scan(String text) throws Exception {
		view(main, R.id.iv_richscan).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureZxingActivity.class.getName(), request.getComponent().getClassName());
		CaptureZxingActivity scanner = Robolectric.buildActivity(CaptureZxingActivity.class, request).setup().get();
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
		SurfaceHolder holder = preview.getHolder();
		// The fake surface never calls its callbacks by itself. They are called by hand so the
		// scanner opens its camera.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Parameters parameters = camera.getParameters();
		// The preview size must match the 200-by-200 frame built by frame().
		parameters.setPreviewSize(200, 200);
		camera.setParameters(parameters);
		// A blank frame of 200 * 300 bytes, the same length as a 200-by-200 NV21 frame, must yield
		// no result. This shows the scanner keeps waiting until a code is found.
		shadowOf(camera).invokePreviewCallback(new byte[200 * 300]);
		assertNull(shadowOf(scanner).getResultIntent());
		shadowOf(camera).invokePreviewCallback(frame(text, 200));
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		// MainActivity starts the next screen only after handling the result, so the test waits
		// for it.
		Stand.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	/** A camera frame (NV21) showing the text as a QR code. */
	private static byte[] frame(String text, int size) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		// NV21 holds a size*size luminance plane followed by half as many interleaved chroma
		// bytes. For 200 that is 40000 + 20000 = 60000 bytes.
		byte[] frame = new byte[size * size * 3 / 2];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Dark modules become luminance 0 and light ones 255.
				frame[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		for (int i = size * size; i < frame.length; i++) {
			// A chroma value of 128 means no colour, so the frame is plain grey-scale.
			frame[i] = (byte) 128;
		}
		return frame;
	}

	@Test
	public void scannedLinksOpenTheProfileOrThePage() throws Exception {
		// The friend's account is created by logging it in, and then a new login takes over the
		// session. The shared counter moves on so that login uses a fresh number.
		JSONObject friend = new JSONObject(Stand.login("13720009999"));
		Stand.login("1372000000" + (phone++));
		open();
		// The id in the shared link is encoded with IdConversionUtils.toABC. The profile intent
		// carries it back as the plain id.
		Intent profile = scan("http://www.share.example/shares?id=" + IdConversionUtils.toABC(friend.getString("id")));
		assertEquals(GoodFriendInformationActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(friend.getString("id"), profile.getStringExtra("id"));
		assertEquals(friend.getString("nickname"), profile.getStringExtra("Name"));
		// The default given here is true, so reading false proves the extra was set, marking the
		// scanned user as not a friend.
		assertEquals(false, profile.getBooleanExtra("whetherFriends", true));

		Intent page = scan("https://example.org/a");
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://example.org/a", page.getStringExtra("loadUrl"));
		// Opening the page screen checks that it starts from this intent.
		Robolectric.buildActivity(WebViewActivity.class, page).setup();
	}
}
