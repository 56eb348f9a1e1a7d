/*
 * Robolectric tests of the me tab of MainActivity. Before each test a fresh user logs in through
 * Stand and the BeiDou flag is cleared. openMeTab then builds MainActivity, switches to the tab
 * and waits for its views. Tests compare the tab's labels with the API's copy of the user from
 * me(), drive the share dialog, untie and rebind the card through BDCardNumberActivity and
 * AddCardActivity, and query the balance over the Terminal once MyService links it. screen is kept
 * so a test can pause and resume MainActivity to make the tab reload.
 */
package com.android.hbs.beibouchat.im.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.activity.MainActivity;
import com.android.hbs.beibouchat.im.beidou.BeiDouManager;
import com.android.hbs.beibouchat.manager.ConversationManager;
import com.android.hbs.beibouchat.my.activity.AddCardActivity;
import com.android.hbs.beibouchat.my.activity.BDCardNumberActivity;
import com.android.hbs.beibouchat.my.activity.BalanceActivity;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.service.MyService;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.yolanda.cache.CacheManager;

import java.io.ByteArrayOutputStream;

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

/** The me tab of the main screen: the user, sharing, untying the card or opening the card list, the balance over the terminal. */
@RunWith(RobolectricTestRunner.class)
public class MyInformationFragmentTest {
	/**
	 * Static so each test logs in a distinct number, appended after 1375000000.
	 */
	private static int phone = 0;
	private ApiServer api;
	private ActivityController<MainActivity> screen;
	private MainActivity main;

	@Before
	public void login() {
		api = Stand.api();
		Stand.login("1375000000" + (phone++));
		// Cleared after the login so every test starts with the flag false, whatever the login or
		// an earlier test did.
		Global.getInstance().setIsBeiDouLogin(false);
	}

	private void openMeTab() {
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		main.findViewById(R.id.btn_setting).performClick();
		// The tab's views appear after the switch, so this waits until the name view can be found.
		Stand.until(() -> main.findViewById(R.id.mine_name) != null);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private ApiServer.User me() throws Exception {
		return api.user(Global.getInstance().getUserInfo().getId());
	}

	@Test
	public void theTabShowsTheUserAndSharingEndsThroughTheStandIn() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 PNG kept by Stand.im(); the returned key names the file in the avatar URL, so
		// the tab loads real image bytes.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Global.getInstance().getUserInfo().setAvatarUrl("http://gw.chat.example:17002/files/" + Stand.im().keep(png.toByteArray()) + ".png");
		openMeTab();
		ImageView photo = (ImageView) main.findViewById(R.id.photo_ImageView);
		// The loaded avatar arrives as a cross-fade whose second layer is the image Glide decoded.
		Stand.until(() -> photo.getDrawable() instanceof TransitionDrawable);
		assertTrue(((TransitionDrawable) photo.getDrawable()).getDrawable(1) instanceof GlideDrawable);
		String id = me().id;
		assertEquals(me().nickname, text(R.id.mine_name));
		// The number shown is the id up to the first '#': an id like 42#x shows 42.
		assertEquals(id.substring(0, id.indexOf('#')), text(R.id.xinxin_number));
		// While the BeiDou flag is off, the balance label stays hidden, but the row still opens
		// BalanceActivity.
		assertEquals(View.GONE, main.findViewById(R.id.text_bd_remaining).getVisibility());
		main.findViewById(R.id.rela_text_remaining).performClick();
		assertEquals(BalanceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.rela_mine_share).performClick();
		Stand.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		GridView platforms = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
		// Platform 0 ends in the share-cancelled toast, and the share info fetched for the dialog
		// is cached under a URL holding shares?id=.
		platforms.performItemClick(null, 0, 0);
		assertEquals(main.getString(R.string.share_cancel_text), ShadowToast.getTextOfLatestToast());
		assertTrue(new CacheManager().get("getShareInfoCacheUrl", null).contains("shares?id="));
		// Weibo is not on the phone
		main.findViewById(R.id.rela_mine_share).performClick();
		((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1)).performItemClick(null, 3, 3);
		assertEquals("您还没有安装新浪微博哦！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outOfDateShareInfoIsAskedOfTheServerOnce() throws Exception {
		// With a share date set on the cached user, opening share must ask the server for share
		// info exactly once.
		Global.getInstance().getUserInfo().setShareDate("2999-01-01");
		openMeTab();
		main.findViewById(R.id.rela_mine_share).performClick();
		Stand.shareInfoAskedOnce();
	}

	@Test
	public void theCardIsUntiedAfterAsking() throws Exception {
		// Set at the API and locally so both agree before the tab reads the card.
		me().beidouId = "100003";
		Global.getInstance().getUserInfo().setBeidouId("100003");
		openMeTab();
		assertEquals("100003", text(R.id.text_bd_card));
		main.findViewById(R.id.rela_bd_card).performClick();
		// With a card, the row asks first; the positive button confirms the untie.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		Stand.until(() -> text(R.id.text_bd_card).isEmpty());
		assertEquals("", me().beidouId);
		// Untying clears the card at the API and in the cached user JSON under LOGIN_USER_INFO.
		assertEquals("", JSON.parseObject(new CacheManager().get(GlobalConstant.LOGIN_USER_INFO, null), UserInfo.class).getBeidouId());

		// with no card the row opens the card list; a card made current there shows on coming back
		main.findViewById(R.id.rela_bd_card).performClick();
		assertEquals("您没有绑定北斗卡哦", ShadowToast.getTextOfLatestToast());
		Intent cards = shadowOf(main).getNextStartedActivity();
		assertEquals(BDCardNumberActivity.class.getName(), cards.getComponent().getClassName());
		BDCardNumberActivity list = Robolectric.buildActivity(BDCardNumberActivity.class, cards).setup().get();
		list.findViewById(R.id.bnt_add_card).performClick();
		AddCardActivity adder = Robolectric.buildActivity(AddCardActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		((EditText) adder.findViewById(R.id.edit_card)).setText("100005");
		((EditText) adder.findViewById(R.id.edit_card_note)).setText("船上");
		// Saves card 100005 with a note, then waits for the adder to finish.
		adder.findViewById(R.id.head_right_txv).performClick();
		Stand.until(adder::isFinishing);
		// Pausing and resuming MainActivity makes the tab read the new current card.
		screen.pause().resume();
		assertEquals("100005", text(R.id.text_bd_card));
		assertEquals("100005", me().beidouId);
	}

	/** The network becomes Wi-Fi, so MyService links the terminal. */
	private void wifi(Application app) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A connected Wi-Fi NetworkInfo becomes both the Wi-Fi entry and the active network before
		// the change is broadcast.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Running the looper delivers the broadcast to its receivers before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void overTheTerminalTheBalanceIsAskedOfItAndItsReportShows() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Terminal terminal = Terminal.get();
		// The terminal's reply delay in minutes, which shows as the 1 in the toast awaited below.
		terminal.ackMinutes = 1;
		// Terminal frames carry the numeric id: the API id with BeiDouManager.FWXM removed.
		int meId = Integer.parseInt(me().id.replace(BeiDouManager.FWXM, ""));
		Global.getInstance().setInit(true);
		Global.getInstance().setLink(false);
		// The service is created but not started; init on and link off are set before it exists.
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
		try {
			openMeTab();
			wifi(app);
			// Once linked, the balance label and the rela_mine_setting_wz row show, starting at
			// 0.00.
			Stand.until(() -> terminal.linked() && main.findViewById(R.id.text_bd_remaining).getVisibility() == View.VISIBLE);
			assertEquals(View.VISIBLE, main.findViewById(R.id.rela_mine_setting_wz).getVisibility());
			assertEquals("约0.00元", text(R.id.text_bd_remaining));

			main.findViewById(R.id.rela_text_remaining).performClick();
			// Tapping the balance row must send a $BDTYE frame with this user's id.
			Stand.until(() -> terminal.received.stream().anyMatch(f -> f.directive.equals("$BDTYE") && f.myId == meId));
			Stand.until(() -> "你的消息大概于1分钟后发出".equals(ShadowToast.getTextOfLatestToast()));
			// The terminal answers with a $BDBYE frame; the 12.5 in its payload is stored as the
			// balance with two decimals, 12.50.
			terminal.send("$BDBYE", meId, 0, terminal.uuid(), (System.currentTimeMillis() + 60000) + ":12.5:0:1:1");
			Stand.until(() -> "12.50".equals(Global.getInstance().getUserInfo().getBalance()));
			// Switching tabs away and back makes the label read the new balance.
			main.findViewById(R.id.btn_conversation).performClick();
			main.findViewById(R.id.btn_setting).performClick();
			Stand.until(() -> "约12.50元".equals(text(R.id.text_bd_remaining)));

			// the second query of the day asks first, and costs 0.3
			main.findViewById(R.id.rela_text_remaining).performClick();
			// The second query asks before sending and, once confirmed, takes 0.30 off: 12.50 −
			// 0.30 = 12.20.
			assertEquals(main.getString(R.string.whether_or_not_to_continue),
					((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString());
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
			Stand.until(() -> "约12.20元".equals(text(R.id.text_bd_remaining)));
			// Exactly two balance frames: the first query and the confirmed second one.
			assertEquals(2, terminal.received.stream().filter(f -> f.directive.equals("$BDTYE") && f.myId == meId).count());
		} finally {
			// Runs even when an assertion fails, so the terminal link, BeiDou flag and assistant
			// conversation are reset for later tests in the same process.
			Stand.unlink(service);
			Stand.until(() -> !terminal.linked());
			Global.getInstance().setIsBeiDouLogin(false);
			ConversationManager.getInstance().deleteConversation(ApiServer.ASSISTANT, false, true);
		}
	}
}
