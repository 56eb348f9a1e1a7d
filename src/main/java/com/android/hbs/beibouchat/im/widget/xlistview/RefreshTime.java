/*
 * Reads and writes one string under the key "time" in a private preferences file, so the value
 * survives restarts.
 */
package com.android.hbs.beibouchat.im.widget.xlistview;

import android.content.Context;

/**
 * The time an XListView was last refreshed, kept across starts.
 */
public class RefreshTime {
	private static final String PREFERENCES = "xlistview_refresh_time";

	public static String getRefreshTime(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("time", "");
	}

	public static void setRefreshTime(Context context, String time) {
		// commit writes to storage at once on the calling thread before returning.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("time", time).commit();
	}
}
