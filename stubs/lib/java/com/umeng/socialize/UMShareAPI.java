package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for Umeng's share SDK (not served), and for the platforms' sign-in: signing in is not
 * rebuilt, so doOauthVerify signs nobody in and tells the listener it was cancelled.
 */
public class UMShareAPI {
	private static final UMShareAPI api = new UMShareAPI();

	public static UMShareAPI get(Context context) {
		return api;
	}

	public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		listener.onCancel(platform, 0);
	}

	/**
	 * Empty here; Umeng's class hands the result on to the platform's handler.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
