/*
 * Drives the login screen under Robolectric against the ApiServer from Stand, typing into fields,
 * clicking views and waiting with Stand.until for replies that arrive asynchronously. Every test
 * starts from a freshly set-up LoginActivity built by open(). requestCode is the shared first
 * step: it asks for an SMS code and waits until the server has issued it and the countdown label
 * is showing. The main test follows control from login into MainActivity, then into MyService, and
 * on to the IM link, checking the friend list and the online state along the way.
 */
package com.android.hbs.beibouchat.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.manager.FriendsListManager;
import com.android.hbs.beibouchat.my.activity.CommunicationProtocolActivity;
import com.android.hbs.beibouchat.service.MyService;
import com.android.hbs.beidouchat.im.R;

import java.lang.reflect.Constructor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Server state is read from here directly to learn the code that was issued and to seed users
	 * and friendships.
	 */
	private ApiServer api;
	private LoginActivity activity;

	@Before
	public void open() {
		api = Stand.api();
		// setup() runs create, start and resume, so all views and click listeners exist before any
		// test touches them.
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Both waits are needed. The first proves the request reached the server, and the second
	 * proves the screen has started its countdown, so checks on the get-code view cannot race the
	 * reply.
	 */
	private void requestCode(String phone) {
		type(R.id.edit_phone, phone);
		activity.findViewById(R.id.rela_getcode).performClick();
		Stand.until(() -> api.codeFor(phone) != null);
		Stand.until(() -> ((TextView) activity.findViewById(R.id.code_text)).getText().toString().startsWith("60s"));
	}

	@Test
	public void codeLoginOpensMainAndLinksIm() throws Exception {
		requestCode("13800000001");
		// While the countdown runs, the get-code view must refuse further clicks.
		assertFalse(activity.findViewById(R.id.rela_getcode).isClickable());
		type(R.id.edit_code, api.codeFor("13800000001"));
		Button login = (Button) activity.findViewById(R.id.but_login);
		// The code is filled in but the agreement is not yet ticked, so login stays disabled until
		// linear_communication is clicked.
		assertFalse(login.isEnabled());
		activity.findViewById(R.id.linear_communication).performClick();
		assertTrue(login.isEnabled());
		login.performClick();

		// Login finishes asynchronously. peek leaves the intent queued, so getNextStartedActivity
		// can still take it afterwards.
		Stand.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Read only after login, when Global holds the signed-in user.
		String me = Global.getInstance().getUserInfo().getId();
		assertTrue(FriendsListManager.getInstance().getFriendsList().containsKey(ApiServer.ASSISTANT));
		// A second FriendsListManager built through the private no-argument constructor must also
		// see the assistant with an id, so the entry is not held only by the singleton.
		Constructor<FriendsListManager> fresh = FriendsListManager.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		assertTrue(fresh.newInstance().getFriendsList().get(ApiServer.ASSISTANT).getId() != null);

		// MainActivity is started from the very intent that login produced, so any extras on it
		// reach the main screen.
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		Intent service = shadowOf(mainActivity).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and a start id of 1.
		ServiceController<MyService> linked = Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
		// The broadcast asks the running service to link to IM; the test then waits until the IM
		// side reports this user online.
		mainActivity.sendBroadcast(new Intent("com.android.hbs.beidouchat.action.LINKE_TO_IM"));
		Stand.until(() -> Stand.im().isOnline(me));
		Stand.unlink(linked);
	}

	@Test
	public void untickingTheAgreementDisablesLoginAgain() {
		// A made-up code is enough here, because only the enabled state of the button is checked
		// and login is never clicked.
		type(R.id.edit_phone, "13800000003");
		type(R.id.edit_code, "123456");
		// Each click toggles the agreement: ticking it enables login, and unticking it disables
		// login again.
		activity.findViewById(R.id.linear_communication).performClick();
		assertTrue(activity.findViewById(R.id.but_login).isEnabled());
		activity.findViewById(R.id.linear_communication).performClick();
		assertFalse(activity.findViewById(R.id.but_login).isEnabled());
	}

	@Test
	public void aFriendWithoutANameDoesNotStopTheLogin() throws Exception {
		// Stand.login answers with JSON whose id names the new user; blanking that user's nickname
		// produces a friend with no name.
		String nameless = new JSONObject(Stand.login("13800000004")).getString("id");
		api.user(nameless).nickname = "";
		Stand.login("13800000005");
		// The friendship is made before the on-screen login, so the friend list fetched after
		// login already holds the nameless entry.
		api.befriend(api.byPhone("13800000005"), api.user(nameless));
		requestCode("13800000005");
		type(R.id.edit_code, api.codeFor("13800000005"));
		activity.findViewById(R.id.linear_communication).performClick();
		activity.findViewById(R.id.but_login).performClick();
		Stand.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// A friend with an empty nickname is filed under the header "#" instead of stopping the
		// list from loading.
		assertEquals("#", FriendsListManager.getInstance().getFriendsList().get(nameless).getHeader());
	}

	@Test
	public void wrongCodeShowsTheServersMessage() {
		requestCode("13800000002");
		// Any code other than the issued one is rejected, and the server's error text must appear
		// as the latest toast.
		type(R.id.edit_code, "x");
		activity.findViewById(R.id.linear_communication).performClick();
		activity.findViewById(R.id.but_login).performClick();
		Stand.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// No screen may start after a failed login.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void phoneIsCheckedBeforeAskingForACode() {
		// First the phone field is empty, then it holds only 5 digits; each case gets its own
		// toast.
		activity.findViewById(R.id.rela_getcode).performClick();
		assertEquals(activity.getString(R.string.please_enter_phone), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_phone, "12345");
		activity.findViewById(R.id.rela_getcode).performClick();
		assertEquals(activity.getString(R.string.please_enter_phone_true), ShadowToast.getTextOfLatestToast());
		// No code was issued for the rejected number, so the check happens before any request.
		assertNull(api.codeFor("12345"));
	}

	@Test
	public void protocolPageOpensAndBackMovesTaskBack() {
		// Clicking text_60_content opens the agreement page.
		activity.findViewById(R.id.text_60_content).performClick();
		assertEquals(CommunicationProtocolActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Back on the login screen must not finish the activity.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertFalse(activity.isFinishing());
	}
}
