/*
 * A single Robolectric test walks the phone change flow against the API server. The security
 * screen shows the masked number. The first screen checks a code sent to the old number, and the
 * second sends and checks a code for the new number. The test then asserts that the server's
 * record and the global user info hold the new number and that the old number maps to no user. It
 * finishes by expiring sessions and repeating the first step, so a relogin has to use the new
 * number.
 */
package com.android.hbs.beibouchat.my.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.LoginActivity;
import com.android.hbs.beidouchat.im.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

/** Changing the phone: the old number's code, then the new number's code. */
@RunWith(RobolectricTestRunner.class)
public class SecurityActivityTest {

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/**
	 * Sets an edit field's text.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void thePhoneIsChangedWithACodeForEachNumber() throws Exception {
		ApiServer api = Stand.api();
		Stand.login("13770000001");
		ApiServer.User me = api.user(Global.getInstance().getUserInfo().getId());
		SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class).setup().get();
		// The mask keeps the first three and last four digits and hides the middle four.
		assertEquals("137****0001", ((TextView) security.findViewById(R.id.text_phone)).getText().toString());
		security.findViewById(R.id.rela_text_phone).performClick();

		UploadPhoneActivity old = open(UploadPhoneActivity.class, shadowOf(security).getNextStartedActivity());
		// With no code typed, the next button only shows the prompt toast.
		old.findViewById(R.id.but_next).performClick();
		assertEquals(old.getString(R.string.please_enter_the_code), ShadowToast.getTextOfLatestToast());
		old.findViewById(R.id.rela_getcode).performClick();
		// The prompt row becomes visible once the code request has returned, so the wait follows
		// it.
		Stand.until(() -> old.findViewById(R.id.rela_prompt).getVisibility() == View.VISIBLE);
		// The code "0" is rejected by the server; the error toast arrives asynchronously and is
		// polled for.
		type(old, R.id.edit_code, "0");
		old.findViewById(R.id.but_next).performClick();
		Stand.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// codeFor reads the code the server issued for that number.
		type(old, R.id.edit_code, api.codeFor("13770000001"));
		old.findViewById(R.id.but_next).performClick();
		Stand.until(old::isFinishing);

		// On a correct code, the old-number screen starts the new-number screen and finishes.
		NewPhoneActivity fresh = open(NewPhoneActivity.class, shadowOf(old).getNextStartedActivity());
		type(fresh, R.id.edit_phone, "13770000002");
		fresh.findViewById(R.id.rela_getcode).performClick();
		// The code for the new number exists only after the get-code request reaches the server.
		Stand.until(() -> api.codeFor("13770000002") != null);
		type(fresh, R.id.edit_code, api.codeFor("13770000002"));
		fresh.findViewById(R.id.but_submit).performClick();
		Stand.until(fresh::isFinishing);
		assertEquals("13770000002", me.phone);
		assertEquals("13770000002", Global.getInstance().getUserInfo().getPhone());
		assertNull(api.byPhone("13770000001"));

		// an expired session logs in again with the new phone, which the login screen also fills in
		api.expireSessions();
		// After the expiry, this request has to log in again, and by now only the new number is
		// valid.
		security.findViewById(R.id.rela_text_phone).performClick();
		UploadPhoneActivity again = open(UploadPhoneActivity.class, shadowOf(security).getNextStartedActivity());
		again.findViewById(R.id.rela_getcode).performClick();
		Stand.until(() -> again.findViewById(R.id.rela_prompt).getVisibility() == View.VISIBLE);
		type(again, R.id.edit_code, api.codeFor("13770000002"));
		again.findViewById(R.id.but_next).performClick();
		Stand.until(again::isFinishing);
		// A login screen built afterwards fills its phone field from what was stored, which must
		// be the new number.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13770000002", ((TextView) login.findViewById(R.id.edit_phone)).getText().toString());
	}
}
