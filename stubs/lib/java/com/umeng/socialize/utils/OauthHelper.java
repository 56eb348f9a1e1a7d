package com.umeng.socialize.utils;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** Stand-in for Umeng's share SDK (not served): no sign-in is ever made, so none is held. */
public class OauthHelper {
	/**
	 * Umeng's helper checks for a stored authorization instead.
	 */
	public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
		return false;
	}
}
