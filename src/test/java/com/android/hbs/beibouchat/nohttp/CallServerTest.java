package com.android.hbs.beibouchat.nohttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.Stand;
import com.android.hbs.beibouchat.global.Global;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CallServerTest {
	private final String[] outcome = new String[2];

	private void send(String endpoint, String... params) {
		com.yolanda.nohttp.Request<String> request = NoHttp.createStringRequest(
				"http://bd.example:10009/dipper/api/v1/" + endpoint, RequestMethod.GET);
		for (int i = 0; i < params.length; i += 2) {
			request.add(params[i], params[i + 1]);
		}
		outcome[0] = outcome[1] = null;
		CallServer.getRequestInstance().add(RuntimeEnvironment.getApplication(), 7, request, new HttpListener<String>() {
			@Override
			public void onSucceed(int what, String result) {
				outcome[0] = result;
			}

			@Override
			public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
				outcome[1] = responseCode + " " + exception.getMessage();
			}
		}, true, false);
		Stand.until(() -> outcome[0] != null || outcome[1] != null);
	}

	@Test
	public void resultAndErrorEnvelopes() {
		Stand.login("13600000001");
		send("friendList", "imUserId", Global.getInstance().getUserInfo().getId());
		assertEquals(ApiServer.ASSISTANT, JSON.parseObject(outcome[0]).getJSONArray("data").getJSONObject(0).getString("friendId"));
		send("verificationCode", "phone", "123");
		assertNull(outcome[0]);
		assertEquals("9999 {\"message\":\"手机号码格式不正确\"}", outcome[1]);
	}

	@Test
	public void staleLoginLogsInAgainAndResends() {
		String first = JSON.parseObject(Stand.login("13600000002")).getString("IMToken");
		Stand.api().expireSessions();
		send("friendList", "imUserId", Global.getInstance().getUserInfo().getId());
		assertTrue(outcome[0].contains(ApiServer.ASSISTANT));
		assertTrue(!first.equals(Global.getInstance().getUserInfo().getIMToken()));
		assertEquals(0, CallServer.getRequestInstance().getRequestStatus());
	}
}
