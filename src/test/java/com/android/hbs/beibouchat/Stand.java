/*
 * Gives all tests one shared ImServer and ApiServer, started lazily together, and helpers that
 * drive the app the way a user would. login and call go through NoHttp, linkIm and unlink start
 * and stop the IM link through MyService, and the touch helpers dispatch MotionEvents. Every wait
 * goes through until, which keeps idling the main looper so callbacks posted there run while
 * worker threads do their part.
 */
package com.android.hbs.beibouchat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.beidou.BeiDouManager;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.service.MyService;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.OnResponseListener;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.Response;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.briverel.imchat.IMChat;
import org.briverel.imchat.IMChatManager;
import org.briverel.imconnect.NettyClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.api.ApiServer;
import stubs.im.ImServer;

/** The stand-in servers, started once for all tests, and waiting with the main looper running. */
public class Stand {
	private static ImServer im;
	private static ApiServer api;

	public static synchronized ApiServer api() {
		if (api == null) {
			try {
				// im must start first, because ApiServer.start takes it; a failure in either one
				// stops the test with IllegalStateException and leaves api null.
				im = ImServer.start();
				api = ApiServer.start(im);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return api;
	}

	public static ImServer im() {
		// Goes through api() so im is started even when a test asks for it first.
		api();
		return im;
	}

	/** Logs a phone in at the API through the app's HTTP client and makes it the login user; returns its JSON. */
	public static String login(String phone) {
		call("verificationCode", RequestMethod.GET, "phone", phone);
		// Asks for a code first; login then sends api().codeFor(phone) as the verification and
		// keeps only the answer's result object.
		String json = JSON.parseObject(call("login", RequestMethod.POST, "phone", phone, "verification", api().codeFor(phone)))
				.getJSONObject("result").toJSONString();
		// The user is put both in Global and in the cache under LOGIN_USER_INFO, so code that
		// reads either one finds the same login.
		Global.getInstance().setUserInfo(JSON.parseObject(json, UserInfo.class));
		new CacheManager().creata(GlobalConstant.LOGIN_USER_INFO, null, json);
		return json;
	}

	/** Calls the API stand-in through the app's HTTP client; returns the answer's text. */
	public static String call(String endpoint, RequestMethod method, String... params) {
		api();
		Request<String> request = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/" + endpoint, method);
		// params come as name and value pairs, so ("phone", p) adds phone=p; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < params.length; i += 2) {
			request.add(params[i], params[i + 1]);
		}
		final String[] answer = new String[1];
		NoHttp.newRequestQueue().add(0, request, new OnResponseListener<String>() {
			public void onStart(int what) { }
			public void onSucceed(int what, Response<String> response) { answer[0] = response.get(); }
			// A failure stores the exception's text, so call never returns null, and the wait ends
			// once either callback has run.
			public void onFailed(int what, String url, Object tag, Exception e, int code, long ms) { answer[0] = e.toString(); }
			public void onFinish(int what) { }
		});
		// NoHttp delivers its callbacks on the main looper, which only until keeps running here.
		until(() -> answer[0] != null);
		return answer[0];
	}

	/** Starts MyService for the login user and links IM through it, as the main screen does. */
	public static ServiceController<MyService> linkIm() {
		// Global's init and link flags are set before the service is created, so the link starts
		// from a known state.
		Global.getInstance().setInit(true);
		Global.getInstance().setLink(false);
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.hbs.beidouchat.action.LINKE_TO_IM"));
		String me = Global.getInstance().getUserInfo().getId();
		// Returns only once ImServer reports the login user online.
		until(() -> im().isOnline(me));
		return service;
	}

	/** Stops the service and closes the IM and terminal links, waiting for the IM client to end. */
	public static void unlink(ServiceController<MyService> service) throws InterruptedException {
		// The client is read before anything is closed; afterwards join waits at most 5 s for its
		// thread to end.
		NettyClient client = IMChat.getInstance().getClient();
		service.destroy();
		BeiDouManager.getInstance().logOut();
		IMChatManager.getInstance().closeChannel();
		if (client != null) {
			client.join(5000);
		}
	}

	/** The broadcasts sent so far, copied: the IM and terminal threads send them too. */
	public static List<Intent> broadcasts() {
		List<Intent> copy = new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		// Null entries are removed, so callers can read each intent without checking for null.
		copy.removeIf(Objects::isNull);
		return copy;
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The condition is checked before each idle, so a condition already true returns at
			// once; until(() -> true) just idles the looper one time.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// A final idle runs anything posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the share info to come from the server, then checks for 500 ms that it is not asked again. */
	public static void shareInfoAskedOnce() throws InterruptedException {
		CacheManager cache = new CacheManager();
		until(() -> cache.get("getShareInfoCacheUrl", null) != null);
		// The cached value is cleared, then ten rounds of 50 ms sleep plus an idle give a repeated
		// request about 500 ms to write it again.
		cache.delete("getShareInfoCacheUrl", null);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			until(() -> true);
		}
		assertNull(cache.get("getShareInfoCacheUrl", null));
	}

	/** Drags a finger across the view: down at the first point, two moves, up at the second; then lets 200 ms pass. */
	public static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// Four points: start, midpoint, end, and end again for the up; a drag from 0,0 to 100,0
		// gives x values 0, 50, 100 and 100.
		float[] xs = { x0, (x0 + x1) / 2, x1, x1 }, ys = { y0, (y0 + y1) / 2, y1, y1 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// All events share downTime t and are 10 ms apart; each is recycled after dispatch.
			MotionEvent event = MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], ys[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		// a list answers a tap once the row has shown pressed (125 ms)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Drags the list's row sideways, from near the list's right end to near its left end. */
	public static void swipe(View list, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		// Starts 40 px in from the right edge and ends 40 px in from the left, at the row's
		// vertical middle in the list's coordinates.
		drag(list, list.getWidth() - 40, y, 40, y);
	}

	/** Taps the middle of a view where it shows, through the view that holds it. */
	public static void tap(View holder, View view) {
		int[] at = new int[2], in = new int[2];
		view.getLocationInWindow(at);
		holder.getLocationInWindow(in);
		// Subtracting the window positions gives the view's middle in the holder's coordinates: a
		// view at (120,300) sized 80x40 in a holder at (0,200) gives (160,120).
		float x = at[0] - in[0] + view.getWidth() / 2f, y = at[1] - in[1] + view.getHeight() / 2f;
		// With the same start and end point, the drag becomes a tap.
		drag(holder, x, y, x, y);
	}
}
