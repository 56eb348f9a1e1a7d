/*
 * Reads the status bar height from the platform's own dimen resource, looked up by name at
 * runtime.
 */
package com.android.hbs.beibouchat.utils;

import android.content.Context;

/**
 * Sizes of the screen's parts.
 */
public class ScreenUtil {

	/** Height of the status bar in px; 0 when the system names none. */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when no such resource exists.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
