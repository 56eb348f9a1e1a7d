/*
 * Covers the one-to-one chat screen end to end. Each test logs in a new user, turns the BeiDou
 * login flag off, and links IM through MyService; @After unlinks it again. A RawClient plays the
 * friend on the IM side: next() takes the frames the app sent, and send() pushes frames towards
 * the app. Chats are opened with the userId and userName extras, and rows are rebuilt from the
 * list adapter to check content, delivery and failure marks. The media test feeds the picture
 * picker through RowsProvider and recording through the Microphone shadow, then downloads the
 * uploaded files back to compare bytes.
 */
package com.android.hbs.beibouchat.im.activity.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.hbs.beibouchat.Microphone;
import com.android.hbs.beibouchat.RowsProvider;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.ShowBigImage;
import com.android.hbs.beibouchat.im.image.TestPicActivity;
import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.ImageMessageBody;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.im.model.VoiceMessageBody;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.manager.IMConversation;
import com.android.hbs.beibouchat.service.MyService;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.briverel.imchat.IMChatManager;
import org.briverel.imchat.RawClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Counts up across the tests of this class, so every setup logs in a number not used before.
	 */
	private static int phone = 0;
	private ServiceController<MyService> service;
	private String me;

	/** Logs a new user in and links IM through the service, as the main screen does. */
	@Before
	public void linkIm() {
		Stand.login("1371000000" + (phone++));
		me = Global.getInstance().getUserInfo().getId();
		Global.getInstance().setIsBeiDouLogin(false);
		service = Stand.linkIm();
	}

	@After
	public void unlink() throws Exception {
		Stand.unlink(service);
	}

	/**
	 * The chat reads the friend's id from userId and the title from userName.
	 */
	private ChatActivity open(String friend, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.putExtra("userId", friend);
		intent.putExtra("userName", name);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	/** The row the chat shows for a message. */
	private static View row(ChatActivity chat, int position) {
		// The adapter builds a fresh view for the position, so rows can be checked even when the
		// list has not laid them out.
		ListView list = (ListView) chat.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	/**
	 * Builds a text payload by plain concatenation, so text must hold no quote or backslash. Used
	 * as the body of a frame the friend sends to the app.
	 */
	private static String body(String from, String to, String text) {
		return "{\"type\":\"TXT\",\"fromUser\":\"" + from + "\",\"toUser\":\"" + to + "\",\"message\":\"" + text + "\"}";
	}

	@Test
	public void textsGoBothWaysWhileTheChatIsOpen() throws Exception {
		// try-with-resources closes the friend's connection whatever the outcome.
		try (RawClient friend = new RawClient("50#bdxx")) {
			ChatActivity chat = open("50#bdxx", "小王");
			assertEquals("小王", ((TextView) chat.findViewById(R.id.head_title)).getText().toString());
			ListView list = (ListView) chat.findViewById(R.id.list);

			// Sending an empty text adds no row.
			send(chat, "");
			assertEquals(0, list.getAdapter().getCount());

			send(chat, "你好");
			// A successful send clears the input field.
			assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
			// Takes the next receive_message_p2p frame addressed to the friend; element 0 of obj
			// holds the message as a JSON string.
			JSONObject frame = friend.next("receive_message_p2p");
			assertEquals("你好", JSON.parseObject(frame.getJSONArray("obj").getString(0)).getString("message"));
			// Once delivery is confirmed, the delivered label shows while both the sending spinner
			// and the failure mark are hidden.
			Stand.until(() -> row(chat, 0).findViewById(R.id.tv_delivered).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, row(chat, 0).findViewById(R.id.pb_sending).getVisibility());
			assertEquals(View.GONE, row(chat, 0).findViewById(R.id.msg_status).getVisibility());

			// The friend now sends in the opposite direction, from 50#bdxx to me.
			friend.send("send_message_p2p", null, body("50#bdxx", me, "在吗"), me);
			// the service counts the text unread and tells of it; the open chat's receiver reads it
			Stand.until(() -> Stand.broadcasts().stream().anyMatch(
					i -> "com.android.hbs.beidouchat.action.MESSAGE_NOTIFY".equals(i.getAction())
							&& "50#bdxx".equals(i.getStringExtra("PARANETER")))
					&& ConversationManager.getInstance().getUnreadMsgCount("50#bdxx") == 0);
			// Two rows are expected: the sent text at 0 and the received one at 1.
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("在吗", ((TextView) row(chat, 1).findViewById(R.id.tv_chatcontent)).getText().toString());
		}
	}

	@Test
	public void aTextShowsFailedWhileImIsDown() {
		// Closing the IM channel before opening the chat makes the send fail.
		IMChatManager.getInstance().closeChannel();
		ChatActivity chat = open("51#bdxx", "小李");
		send(chat, "有人吗");
		Stand.until(() -> row(chat, 0).findViewById(R.id.msg_status).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row(chat, 0).findViewById(R.id.tv_delivered).getVisibility());
		// A separate IMConversation reads the message back from storage, so the FAIL status must
		// have been saved, not only shown on screen.
		IMMessage stored = new IMConversation(me, "51#bdxx").loadMoreMsgFromDB(999999999L, 1).get(0);
		assertEquals(IMMessage.Status.FAIL.toString(), stored.getStatus());
	}

	@Test
	public void aChatNotLoadedYetShowsItsStoredHistory() {
		// stored by an earlier run of the app, and not loaded since
		IMMessage text = IMMessage.createReceiveMessage(IMMessage.Type.TXT, "txt-54");
		text.addBody(new TextMessageBody("上次说的"));
		text.setChatType(IMMessage.ChatType.Chat);
		text.setReceipt("54#bdxx");
		text.setUserName(me);
		// The message is written through a fresh IMConversation rather than the manager, so the
		// manager has not loaded this chat when it opens.
		new IMConversation(me, "54#bdxx").addMessage(text);

		ChatActivity chat = open("54#bdxx", "小赵");
		assertEquals("上次说的", ((TextView) row(chat, 0).findViewById(R.id.tv_chatcontent)).getText().toString());
	}

	@Test
	public void aReceivedImageOpensLargeAndAVoiceShowsItsLength() throws Exception {
		// Both messages go into the manager's conversation, and 2 unread are counted before the
		// chat opens.
		IMConversation conversation = ConversationManager.getInstance().getConversation("52#bdxx");
		IMMessage image = IMMessage.createReceiveMessage(IMMessage.Type.IMAGE, "img-52");
		image.addBody(new ImageMessageBody(1L, "http://x/a.jpg", "http://x/a_100X_.jpg", 40, 30));
		image.setChatType(IMMessage.ChatType.Chat);
		image.setReceipt("52#bdxx");
		image.setUserName(me);
		conversation.addMessage(image);
		IMMessage voice = IMMessage.createReceiveMessage(IMMessage.Type.VOICE, "voice-52");
		voice.addBody(new VoiceMessageBody("v", "http://x/v.amr", "/v", 7));
		voice.setChatType(IMMessage.ChatType.Chat);
		voice.setReceipt("52#bdxx");
		voice.setUserName(me);
		conversation.addMessage(voice);
		ConversationManager.getInstance().addUnreadMsgCount("52#bdxx", 2);

		ChatActivity chat = open("52#bdxx", "小张");
		// Opening the chat resets the unread count to 0.
		assertEquals(0, ConversationManager.getInstance().getUnreadMsgCount("52#bdxx"));
		// A 7 second voice shows its length as 7 followed by a double quote.
		assertEquals("7\"", ((TextView) row(chat, 1).findViewById(R.id.tv_length)).getText().toString());
		// Tapping the image opens ShowBigImage, passing the original as remotepath and uri and the
		// thumbnail as thumbernailPath.
		row(chat, 0).findViewById(R.id.iv_sendPicture).performClick();
		Intent big = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShowBigImage.class.getName(), big.getComponent().getClassName());
		assertEquals("http://x/a.jpg", big.getStringExtra("remotepath"));
		assertEquals("http://x/a_100X_.jpg", big.getStringExtra("thumbernailPath"));
		assertEquals("http://x/a.jpg", big.getStringExtra("uri"));

		ShowBigImage shown = Robolectric.buildActivity(ShowBigImage.class, big).setup().get();
		// A tap on the large image closes that screen.
		shown.findViewById(R.id.ImageView).performClick();
		assertTrue(shown.isFinishing());
	}

	/**
	 * Encodes a blank bitmap of the given size as PNG, giving real image bytes with known
	 * dimensions.
	 */
	private static byte[] png(int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/**
	 * The remote url serves as both remote path and thumbnail, while uri may differ, which the
	 * save test uses.
	 */
	private static ShowBigImage showBig(String uri, String remote) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowBigImage.class)
				.putExtra("uri", uri).putExtra("remotepath", remote).putExtra("thumbernailPath", remote);
		return Robolectric.buildActivity(ShowBigImage.class, intent).setup().get();
	}

	@Test
	public void theBigImageShowsThePictureAtItsOwnSize() throws Exception {
		// The name returned by keep goes into the files url the image is fetched from.
		String remote = "http://gw.chat.example:17002/files/" + Stand.im().keep(png(400, 600)) + ".png";
		ImageView image = (ImageView) showBig(remote, remote).findViewById(R.id.ImageView);
		// An intrinsic width of 400 shows the picture was loaded at its own size and not scaled
		// down.
		Stand.until(() -> image.getDrawable() instanceof GlideDrawable && image.getDrawable().getIntrinsicWidth() == 400);
	}

	@Test
	public void savingTheBigImageSavesTheOneShownFromTheServer() throws Exception {
		String remote = "http://gw.chat.example:17002/files/" + Stand.im().keep(png(60, 90)) + ".png";
		// uri points at a path that does not exist, so the save can only succeed by using the
		// picture loaded from the server.
		ShowBigImage shown = showBig("/nowhere/a.png", remote);
		// A long press opens the action dialog, and its first item saves the image.
		shown.findViewById(R.id.ImageView).performLongClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(0).performClick();
		Stand.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(shown.getString(R.string.save_image)));
	}

	/**
	 * Reads the whole response into memory so an uploaded file can be compared byte for byte.
	 */
	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	@Config(shadows = Microphone.class)
	public void aPictureAndAVoiceReachTheFriendAndTheVoicePlays() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		byte[] picture = "a photo of the phone".getBytes(StandardCharsets.UTF_8);
		Files.write(photo.toPath(), picture);
		// The temp photo is the only row the media provider returns, so the first cell of the
		// picker is this photo.
		RowsProvider.rows = new Object[][] { { photo.getPath() } };
		Robolectric.setupContentProvider(RowsProvider.class, "media");
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created is recorded, and each data source reports a duration of 2000
		// ms.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		try (RawClient friend = new RawClient("53#bdxx")) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
			intent.putExtra("userId", "53#bdxx");
			ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
			ChatActivity chat = screen.get();
			ListView list = (ListView) chat.findViewById(R.id.list);

			chat.findViewById(R.id.btn_picture).performClick();
			TestPicActivity picker = Robolectric.buildActivity(TestPicActivity.class, shadowOf(chat).getNextStartedActivity())
					.setup().get();
			((GridView) picker.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
			// Pause then resume brings the chat back to the foreground after the picker; only then
			// is one row expected.
			screen.pause().resume();
			assertEquals(1, list.getAdapter().getCount());
			String image = JSON.parseObject(friend.next("receive_message_p2p").getJSONArray("obj").getString(0))
					.getString("imageUrl");
			// The image url the friend receives must serve exactly the photo's bytes.
			assertArrayEquals(picture, download(image));

			View speak = chat.findViewById(R.id.btn_press_to_speak);
			// This first press lasts only 500 ms and adds no message: only one more row appears
			// after both presses.
			speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			speak.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 1, 1, 0));
			speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			// While the finger is down, the recording overlay is visible.
			assertEquals(View.VISIBLE, chat.findViewById(R.id.recording_container).getVisibility());
			// Releasing at 2500 ms hides the overlay and sends one voice message, which the friend
			// receives as 2 seconds long.
			speak.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 1, 1, 0));
			assertEquals(View.GONE, chat.findViewById(R.id.recording_container).getVisibility());
			JSONObject voice = JSON.parseObject(friend.next("receive_message_p2p").getJSONArray("obj").getString(0));
			assertEquals(2, voice.getIntValue("voiceSec"));
			assertArrayEquals(Microphone.SOUND, download(voice.getString("voiceUrl")));
			assertEquals(2, list.getAdapter().getCount());

			Stand.until(() -> row(chat, 1).findViewById(R.id.tv_delivered).getVisibility() == View.VISIBLE
					&& row(chat, 0).findViewById(R.id.tv_delivered).getVisibility() == View.VISIBLE);
			// Stored messages come back newest first, so index 0 is the voice and index 1 the
			// image.
			List<IMMessage> stored = new IMConversation(me, "53#bdxx").loadMoreMsgFromDB(999999999L, 2);
			assertEquals(image, ((ImageMessageBody) stored.get(1).getBody()).getRemoteUrl());
			VoiceMessageBody sent = (VoiceMessageBody) stored.get(0).getBody();
			assertEquals(voice.getString("voiceUrl"), sent.getRemoteUrl());

			// getChildAt counts from the first visible row, so it is subtracted to reach adapter
			// position 1, the voice.
			list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.iv_voice).performClick();
			Stand.until(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
			File recorded = new File(sent.getLocalUrl(), sent.getFileName());
			// Playback must use the locally recorded file, whose bytes equal Microphone.SOUND.
			assertEquals(DataSource.toDataSource(recorded.getPath()), players.get(0).getDataSource());
			assertArrayEquals(Microphone.SOUND, Files.readAllBytes(recorded.toPath()));
		}
	}

	@Test
	public void theMenuAddsTheStrangerClearsTheRecordReportsAndBlacklists() {
		// The stranger is put straight into the server's users and is never logged in.
		ApiServer.User stranger = new ApiServer.User();
		stranger.id = "60#bdxx";
		stranger.nickname = "路人";
		Stand.api().users.put(stranger.id, stranger);
		// loaded by the conversation list of the main screen, which is open behind the chat
		FriendsListManager.getInstance().getStranger();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.putExtra("userId", stranger.id);
		intent.putExtra("userName", stranger.nickname);
		// An isFriend value of "0" opens the chat as one with a non-friend.
		intent.putExtra("isFriend", "0");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

		menu(chat, R.id.add_friend_text);
		Stand.until(() -> FriendsListManager.getInstance().getFriendsList().containsKey(stranger.id));
		assertTrue(stranger.friends.contains(me));
		IMConversation conversation = ConversationManager.getInstance().getConversation(stranger.id);
		// Adding the stranger leaves exactly one message in the conversation.
		assertEquals(1, conversation.getMsgCount());

		menu(chat, R.id.Empty_the_chat_record);
		// Clearing the chat record empties the conversation.
		assertEquals(0, conversation.getMsgCount());
		menu(chat, R.id.report);
		assertEquals(ReportActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

		menu(chat, R.id.addblacklist);
		// Blacklisting closes the chat, then the user must be on the server's blacklist, in the
		// local blacklist, and out of the friend list.
		Stand.until(chat::isFinishing);
		assertTrue(Stand.api().users.get(me).blacklist.contains(stranger.id));
		assertTrue(FriendsListManager.getInstance().getBlackList().containsKey(stranger.id));
		assertFalse(FriendsListManager.getInstance().getFriendsList().containsKey(stranger.id));
	}

	/** Opens the chat's menu from the title bar and picks an item. */
	private static void menu(ChatActivity chat, int item) {
		// The title-bar icon shows a PopupWindow, and the item is looked up in the latest popup
		// the app showed.
		chat.findViewById(R.id.head_right_img).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}
}
