/*
 * Robolectric tests for the settings screen and the screens it opens: message switch, update check
 * and download, cache clearing, feedback, help and about pages, and the blacklist. Before each
 * test a new number is logged in, its server record is kept in me, and the settings activity is
 * built. row taps a settings row, checks which activity it started and builds that activity.
 * Update and feedback results come from static fields on MeApi, which each test sets or reads.
 * ShadowToast and ShadowDialog are reset before steps that poll on them.
 */
package com.android.hbs.beibouchat.my.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.widget.UISwitchButton;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.model.BlackListInfo;
import com.android.hbs.beibouchat.service.DownloadService;
import com.android.hbs.beibouchat.utils.PathUtil;
import com.android.hbs.beidouchat.im.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;
import stubs.api.MeApi;

/** The settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * A static counter, so each test logs in with a different number and gets its own user record.
	 */
	private static int phone = 0;
	private ApiServer api;
	private ApiServer.User me;
	private SettingActivity settings;

	@Before
	public void login() throws Exception {
		api = Stand.api();
		Stand.login("1378000000" + (phone++));
		me = api.user(Global.getInstance().getUserInfo().getId());
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** Taps the row, and opens the screen it starts. */
	private <T extends Activity> T row(int id, Class<T> type) {
		settings.findViewById(id).performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return open(type, started);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void receivingNewMessagesIsSwitchedOff() {
		UISwitchButton receive = (UISwitchButton) settings.findViewById(R.id.switchNewMessage);
		// New users start with receiving switched on.
		assertTrue(receive.isChecked());
		receive.performClick();
		// The switch is disabled while its request is in flight and enabled again when the request
		// returns. The server and the global user then both hold "0".
		assertFalse(receive.isEnabled());
		Stand.until(receive::isEnabled);
		assertEquals("0", me.isReceivedInfo);
		assertEquals("0", Global.getInstance().getUserInfo().getIsReceivedInfo());
		assertEquals(settings.getString(R.string.close_the_new_message_notification), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSwitchCanBeUsedAgainAfterItsRequestFails() {
		UISwitchButton receive = (UISwitchButton) settings.findViewById(R.id.switchNewMessage);
		// The default selector is saved so the finally block can restore it whatever happens.
		ProxySelector online = ProxySelector.getDefault();
		// the network is down: every HTTP connection is refused
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
		try {
			receive.performClick();
			assertFalse(receive.isEnabled());
			// Even when the request fails, the switch has to become enabled again, or it could not
			// be used a second time.
			Stand.until(receive::isEnabled);
		} finally {
			ProxySelector.setDefault(online);
		}
		// Back online, the next click has to leave the server at "1" with the open-notification
		// toast.
		receive.performClick();
		Stand.until(receive::isEnabled);
		assertEquals("1", me.isReceivedInfo);
		assertEquals(settings.getString(R.string.open_the_new_message_notification), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The static version and force fields decide what the check-update request answers. Toasts and
	 * dialogs are reset so that none left from an earlier check can satisfy the wait. The method
	 * returns the update dialog, or null when the answer was a toast.
	 */
	private Dialog checkForUpdate(String version, String force) {
		MeApi.apkVersion = version;
		MeApi.apkForce = force;
		ShadowToast.reset();
		ShadowDialog.reset();
		settings.findViewById(R.id.detection_update_rl).performClick();
		Stand.until(() -> offer() != null || ShadowToast.shownToastCount() > 0);
		return offer();
	}

	/** The update dialog, when it shows (not the wait dialog of the request). */
	private static Dialog offer() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the update dialog has a txt_msg view; the request's wait dialog does not. A dialog
		// that is no longer showing counts as no offer.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.txt_msg) != null ? dialog : null;
	}

	@Test
	public void theSameVersionSaysSoAndANewerOneIsDownloadedWithProgress() {
		// The About page shows v1.0 as the app's version, so offering "1.0" produces the
		// latest-version toast and no dialog.
		assertNull(checkForUpdate("1.0", "0"));
		assertEquals(settings.getString(R.string.the_current_is_the_latest_version), ShadowToast.getTextOfLatestToast());

		Dialog offer = checkForUpdate("1.1", "0");
		assertTrue(((TextView) offer.findViewById(R.id.txt_msg)).getText().toString().contains("V1.0\n最新版本: V1.1"));
		offer.findViewById(R.id.btn_pos).performClick();
		// Robolectric only records started services, so the download service is built and its
		// command is run by hand.
		Intent download = shadowOf(settings).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		// The service writes its progress to the shared preferences "beidouchat_sample" under
		// download_progress; the wait ends at 100.
		Stand.until(() -> RuntimeEnvironment.getApplication().getSharedPreferences("beidouchat_sample", Context.MODE_PRIVATE)
				.getInt("download_progress", 0) == 100);
		File apk = new File(PathUtil.getRootPath(), "BeidouChat/BeidouChat1.1.apk");
		// the stand-in's file is not signed as this app: it is thrown away, not installed
		Stand.until(() -> !apk.exists());
		// When it is done, no notification remains and no activity was started to install the
		// file.
		NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aForcedUpdateIsDownloadedInTheFront() {
		// A force flag of "1" gives the dialog the forced-update title.
		Dialog offer = checkForUpdate("2.0", "1");
		assertEquals(settings.getString(R.string.prompt_force), text(offer, R.id.txt_title));
		offer.findViewById(R.id.btn_pos).performClick();
		// A forced update opens DownloadActivity in front instead of starting the background
		// service.
		DownloadActivity download = open(DownloadActivity.class, shadowOf(settings).getNextStartedActivity());
		download.findViewById(R.id.btn_start_download).performClick();
		// The status ends as load failed while the bar stands at 100, and no installer activity is
		// started.
		Stand.until(() -> download.getString(R.string.load_failed).equals(text(download, R.id.tv_status)));
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.pb_progress)).getProgress());
		assertNull(shadowOf(download).getNextStartedActivity());

		// Declining a forced update finishes the settings screen.
		checkForUpdate("2.0", "1").findViewById(R.id.btn_neg).performClick();
		assertTrue(settings.isFinishing());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void clearingTheCacheEmptiesItsFolders() throws Exception {
		// The image folder gets a file and a subfolder, and the voice folder gets one file.
		new File(PathUtil.getInstance().getImagePath(), "a.jpg").createNewFile();
		new File(PathUtil.getInstance().getImagePath(), "thumb").mkdirs();
		new File(PathUtil.getInstance().getVoicePath(), "b.amr").createNewFile();
		ClearCacheActivity clear = row(R.id.clear_cache_rl, ClearCacheActivity.class);
		clear.findViewById(R.id.clear_cache_picture_rl).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		// Clearing pictures empties the image folder, subfolder included, and leaves the voice
		// folder's one file alone.
		assertEquals(0, PathUtil.getInstance().getImagePath().list().length);
		assertEquals(1, PathUtil.getInstance().getVoicePath().list().length);
		assertEquals(clear.getString(R.string.clear_cache_picture_succeed), ShadowToast.getTextOfLatestToast());
		clear.findViewById(R.id.clear_cache_vice_rl).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertEquals(0, PathUtil.getInstance().getVoicePath().list().length);
	}

	@Test
	public void feedbackIsSentButNotEmpty() {
		FeedbackActivity feedback = row(R.id.feedback_rl, FeedbackActivity.class);
		// Submitting empty text shows a prompt toast and sends nothing.
		feedback.findViewById(R.id.submit_btn).performClick();
		assertEquals(feedback.getString(R.string.please_enter_your_precious_opinions), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.editText1)).setText("希望支持群聊");
		assertTrue(feedback.findViewById(R.id.submit_btn).isEnabled());
		feedback.findViewById(R.id.submit_btn).performClick();
		Stand.until(feedback::isFinishing);
		// Suggestions are kept per user id, in the order they arrive.
		assertEquals("希望支持群聊", MeApi.suggestions.get(me.id).get(0));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(feedback.getString(R.string.thanks_your_opinions)));
	}

	@Test
	public void aFeedbackAfterAFailedReloginIsStillSent() {
		FeedbackActivity feedback = row(R.id.feedback_rl, FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.editText1)).setText("登录过期时写的");
		// the session ends, and the server refuses the relogin once, as on a network error
		api.expireSessions();
		// The real token is kept so it can be put back once the refused relogin has been seen.
		String token = me.loginToken;
		me.loginToken = "refused";
		// The reset makes the shown-dialog count below start from zero.
		ShadowDialog.reset();
		feedback.findViewById(R.id.submit_btn).performClick();
		// the request's wait dialog, then the relogin's, which closes when the relogin is refused
		Stand.until(() -> ShadowDialog.getShownDialogs().size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
		// With the token restored, a second submit relogs in and the text reaches the server, so a
		// failed relogin left the screen usable.
		me.loginToken = token;
		feedback.findViewById(R.id.submit_btn).performClick();
		Stand.until(feedback::isFinishing);
		assertTrue(MeApi.suggestions.get(me.id).contains("登录过期时写的"));
	}

	@Test
	public void helpAboutAndTheProtocolOpen() throws Exception {
		HelpActivity help = row(R.id.help_rl, HelpActivity.class);
		// Opening the asset throws if question.html is missing, so the page the web view loads
		// exists.
		assertEquals("file:///android_asset/question.html", shadowOf((WebView) help.findViewById(R.id.help_webview)).getLastLoadedUrl());
		help.getAssets().open("question.html").close();
		AboutActivity about = row(R.id.about_rl, AboutActivity.class);
		assertEquals("版本:v1.0", text(about, R.id.versions_tv));
		about.findViewById(R.id.serve_agreement_tv).performClick();
		CommunicationProtocolActivity protocol = open(CommunicationProtocolActivity.class, shadowOf(about).getNextStartedActivity());
		assertEquals("file:///android_asset/communication.html", shadowOf((WebView) protocol.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aBlockedUserIsTakenOffTheBlacklist() throws Exception {
		// A second user is created under another number prefix, and its id is read from the login
		// reply. Then the test logs in as me again.
		ApiServer.User other = api.user(new org.json.JSONObject(Stand.login("1378100000" + phone)).getString("id"));
		Stand.login(me.phone);
		// The block is seeded both on the server and in the local FriendsListManager. The local
		// copy goes through a JSON round trip, as the app's own list would.
		me.blacklist.add(other.id);
		BlackListInfo blocked = new BlackListInfo();
		blocked.setId(other.id);
		blocked.setName("黑名单里的人");
		FriendsListManager.getInstance().loadBlackList(JSON.parseArray(JSON.toJSONString(new BlackListInfo[] { blocked }), BlackListInfo.class));

		BlackListActivity blacklist = row(R.id.black_list_rl, BlackListActivity.class);
		ListView list = (ListView) blacklist.findViewById(R.id.blacklist_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("黑名单里的人", text(list.getAdapter().getView(0, null, list), R.id.blacklist_item__name_tv));
		assertEquals("H", text(list.getAdapter().getView(0, null, list), R.id.catalog));
		// A swipe reveals the row's delete button, which is then tapped.
		Stand.swipe(list, list.getChildAt(0));
		Stand.tap(list, list.getChildAt(0).findViewById(R.id.blacklist_item_delete_tv));
		// Removal takes effect both on the server and in the local blacklist map.
		Stand.until(() -> list.getAdapter().getCount() == 0);
		assertFalse(me.blacklist.contains(other.id));
		assertFalse(FriendsListManager.getInstance().getBlackList().containsKey(other.id));
	}

	private static String text(android.view.View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
