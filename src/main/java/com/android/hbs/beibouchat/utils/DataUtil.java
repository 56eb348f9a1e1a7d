/*
 * Provides a dp-to-pixel conversion based on screen density, and asks PackageManager for this
 * app's version name or whether another package is installed.
 */
package com.android.hbs.beibouchat.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.hbs.beidouchat.im.R;

/**
 * Screen sizes and package facts.
 */
public class DataUtil {

	public static int dp2px(int dp, Context context) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
		// plus 0.5 is 28.0, giving 28, where a plain cast would give 27.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** This app's versionName, or the text saying it was not found. */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return context.getString(R.string.ehe_version_number_was_not_found);
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Only the thrown NameNotFoundException signals a missing package; the returned
			// PackageInfo itself is not used.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
