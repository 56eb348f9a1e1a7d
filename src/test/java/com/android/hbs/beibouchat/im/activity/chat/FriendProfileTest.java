/*
 * Drives the friend-profile screens under Robolectric: GoodFriendInformationActivity,
 * SetTheDataActivity, InformationEditActivity and ReportActivity. Each screen is opened from the
 * intent the previous one started, so the test follows the same route the app takes. Every test
 * logs in a fresh pair of accounts through Stand. It then clicks through the screens and checks
 * two records: the ApiServer record on the server side, and the FriendsListManager or
 * ConversationManager state on the device. Screens that return results are chained by hand: each
 * finished screen's result intent is fed to the screen that started it through receiveResult.
 */
package com.android.hbs.beibouchat.im.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.model.IMUser;
import com.android.hbs.beibouchat.im.model.TextMessageBody;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.activity.InformationEditActivity;
import com.android.hbs.beibouchat.service.MyService;
import com.android.hbs.beidouchat.im.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;
import stubs.api.SocialApi;

@RunWith(RobolectricTestRunner.class)
public class FriendProfileTest {
	/**
	 * Shared by every setup in the class and bumped once per setup, so consecutive setups log in
	 * under different numbers instead of reusing an account left by an earlier test.
	 */
	private static int phone = 0;
	private ApiServer api;
	private String me;
	private String other;
	private String otherName;

	/** A second user, then a new login user. */
	@Before
	public void users() throws Exception {
		api = Stand.api();
		// The other user logs in first only so its account exists and its id and nickname can be
		// read from the login reply. The second login then replaces the session, so Global holds
		// me afterwards. If the two logins were swapped, Global would hold the other user.
		JSONObject o = new JSONObject(Stand.login("1373000010" + phone));
		other = o.getString("id");
		otherName = o.getString("nickname");
		Stand.login("1373000000" + (phone++));
		me = Global.getInstance().getUserInfo().getId();
		// loaded by the conversation list of the main screen, which is open behind these screens
		FriendsListManager.getInstance().getStranger();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// Sets the component on the caller's own intent and runs create, start and resume through
		// setup(). Views are therefore inflated before any test clicks them, and the same intent
		// object can later be passed back to receiveResult.
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/**
	 * Remark starts empty, so a remark shown later can only come from the edit flow.
	 * whetherFriends false takes the stranger path of the first test; true takes the friend path
	 * of the others.
	 */
	private Intent profile(boolean friend) {
		return new Intent().putExtra("id", other).putExtra("Name", otherName).putExtra("Remark", "")
				.putExtra("whetherFriends", friend);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Makes the two friends on the API and on the phone. */
	private void befriend() throws Exception {
		// Befriends on both sides because the settings actions change the device list and the
		// server record, and the tests assert on both.
		api.befriend(api.user(me), api.user(other));
		FriendsListManager.getInstance().addFriends(new IMUser(other, otherName));
	}

	@Test
	public void aStrangerIsAddedFromTheProfileAndGreeted() throws Exception {
		// Adding a friend sends a greeting over IM, so the service must be linked. Unlinking in
		// finally keeps a failed assertion from leaving the link up for the next test.
		ServiceController<MyService> service = Stand.linkIm();
		try {
			GoodFriendInformationActivity stranger = open(GoodFriendInformationActivity.class, profile(false));
			assertEquals(otherName, text(stranger, R.id.user_name));
			// This button opens a chat without befriending, and the started intent marks the chat
			// with isFriend "0".
			stranger.findViewById(R.id.send_button2).performClick();
			Intent chat = shadowOf(stranger).getNextStartedActivity();
			assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
			assertEquals("0", chat.getStringExtra("isFriend"));

			// The first click on send_button1 adds the friend. The wait ends when the button's
			// label turns into the send-message text, which is the sign that the add has finished.
			stranger.findViewById(R.id.send_button1).performClick();
			Stand.until(() -> stranger.getString(R.string.send_message_text).equals(text(stranger, R.id.send_button1)));
			assertTrue(api.user(other).friends.contains(me));
			assertTrue(FriendsListManager.getInstance().getFriendsList().containsKey(other));
			String greeting = ((TextMessageBody) ConversationManager.getInstance().getConversation(other).getLastMessage()
					.getBody()).getMessage();
			assertTrue(greeting.contains(Global.getInstance().getUserInfo().getNickname()));
			// reduce((a, b) -> b) keeps only the last element, so this checks that the
			// friends-update broadcast was the latest one sent.
			assertEquals("com.android.hbs.beidouchat.action.FRIENDS_UPDATA", Stand.broadcasts().stream().reduce((a, b) -> b).get().getAction());

			// Now that the two are friends, the same button opens the chat and finishes the
			// profile.
			stranger.findViewById(R.id.send_button1).performClick();
			assertEquals(ChatActivity.class.getName(), shadowOf(stranger).getNextStartedActivity().getComponent().getClassName());
			assertTrue(stranger.isFinishing());
		} finally {
			Stand.unlink(service);
		}
	}

	@Test
	public void anAvatarWithoutAnUnderscoreOpensLarge() throws Exception {
		String url = "http://gw.chat.example:17002/files/a.png";
		// The avatar URL is handed to the large-image screen unchanged as remotepath.
		GoodFriendInformationActivity friend = open(GoodFriendInformationActivity.class, profile(true).putExtra("url", url));
		friend.findViewById(R.id.avatar_imageView).performClick();
		Intent big = shadowOf(friend).getNextStartedActivity();
		assertEquals(url, big.getStringExtra("remotepath"));
	}

	@Test
	public void aRemarkIsSetFromTheSettings() throws Exception {
		befriend();
		GoodFriendInformationActivity friend = open(GoodFriendInformationActivity.class, profile(true));
		friend.findViewById(R.id.head_right_img).performClick();
		// The started intent is kept and reused in receiveResult below, so the result is matched
		// to the request that produced it.
		Intent settingsIntent = shadowOf(friend).getNextStartedActivity();
		SetTheDataActivity settings = open(SetTheDataActivity.class, settingsIntent);
		settings.findViewById(R.id.send_the_card_rl).performClick();
		Intent editIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals("remark", editIntent.getStringExtra("editType"));

		InformationEditActivity edit = open(InformationEditActivity.class, editIntent);
		// The first save, with an empty field, must be refused with the please-enter-note toast
		// and must not finish the screen.
		edit.findViewById(R.id.head_right_txv).performClick();
		assertEquals(edit.getString(R.string.please_enter_note), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.editText1)).setText("老同学");
		edit.findViewById(R.id.head_right_txv).performClick();
		// The save is asynchronous. The wait for finish comes before checking both the server
		// remark and the local toNick.
		Stand.until(edit::isFinishing);
		assertEquals("老同学", api.user(me).remarks.get(other));
		assertEquals("老同学", FriendsListManager.getInstance().getFriendsList().get(other).getToNick());

		// Results travel back up the chain: the edit result goes to settings, and the back button
		// on settings then produces its own result for the profile. The remark text changes only
		// after the last hand-off.
		shadowOf(settings).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		settings.findViewById(R.id.head_left_img).performClick();
		shadowOf(friend).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		assertEquals("老同学", text(friend, R.id.remark));
	}

	@Test
	public void aFriendIsBlacklistedOrDeletedFromTheSettings() throws Exception {
		befriend();
		GoodFriendInformationActivity friend = open(GoodFriendInformationActivity.class, profile(true));
		// Settings is opened with only userid. The profile stays open so the test can check that
		// blacklisting closes it as well.
		SetTheDataActivity settings = open(SetTheDataActivity.class, new Intent().putExtra("userid", other));
		settings.findViewById(R.id.join_the_blacklist_rl).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		Stand.until(settings::isFinishing);
		assertTrue(friend.isFinishing());
		assertTrue(api.user(me).blacklist.contains(other));
		// Blacklisting also drops the friendship on the server side, in the other user's list.
		assertFalse(api.user(other).friends.contains(me));
		assertTrue(FriendsListManager.getInstance().getBlackList().containsKey(other));
		assertFalse(FriendsListManager.getInstance().getFriendsList().containsKey(other));

		// Undoes the blacklist on both sides, then befriends again, so the delete path starts from
		// a plain pair of friends.
		api.user(me).blacklist.remove(other);
		FriendsListManager.getInstance().deleteBlackUser(other);
		befriend();
		friend = open(GoodFriendInformationActivity.class, profile(true));
		settings = open(SetTheDataActivity.class, new Intent().putExtra("userid", other));
		// Delete finishes the screen without any dialog being confirmed here.
		settings.findViewById(R.id.delete_button).performClick();
		Stand.until(settings::isFinishing);
		assertFalse(api.user(other).friends.contains(me));
		assertFalse(FriendsListManager.getInstance().getFriendsList().containsKey(other));
		// A deleted friend must not end up in the blacklist.
		assertNull(FriendsListManager.getInstance().getBlackList().get(other));
	}

	@Test
	public void theAssistantIsNotBlacklisted() {
		SetTheDataActivity settings = open(SetTheDataActivity.class,
				new Intent().putExtra("userid", ApiServer.ASSISTANT).putExtra("isAssistant", true));
		settings.findViewById(R.id.join_the_blacklist_rl).performClick();
		assertEquals(settings.getString(R.string.systemID_cannot_join_blacklist), ShadowToast.getTextOfLatestToast());
		// A null latest dialog means no dialog was created during this test at all.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aReportGoesWithItsReason() {
		SetTheDataActivity settings = open(SetTheDataActivity.class, new Intent().putExtra("userid", other));
		settings.findViewById(R.id.to_report_rl).performClick();
		ReportActivity report = open(ReportActivity.class, shadowOf(settings).getNextStartedActivity());
		// Choosing rumor checks its own mark and leaves the others unchecked. The complaint is
		// stored as the target id and a reason number, and rumor's number is 3 here.
		report.findViewById(R.id.linear_report_rumor).performClick();
		assertEquals(android.view.View.VISIBLE, report.findViewById(R.id.image_rumor).getVisibility());
		assertEquals(android.view.View.INVISIBLE, report.findViewById(R.id.image_porn).getVisibility());
		report.findViewById(R.id.head_right_txv).performClick();
		Stand.until(report::isFinishing);
		assertEquals(other + ":3", SocialApi.complaints.get(me).get(0));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(report.getString(R.string.thanks_report)));
	}
}
