/*
 * Input checks and a network check, with no state. The phone checks accept null without throwing.
 */
package com.android.hbs.beibouchat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks of what the user types, and of the network.
 */
public class VerificationUtils {

	/** A mainland mobile number: 11 digits starting with 13 to 19. */
	public static boolean isPhone(String phone) {
		// matches requires the whole string to fit, so "+8613812345678" or digits with spaces
		// fail.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/** 13812345678 shows as 138****5678. */
	public static String hidePhone(String phone) {
		if (phone == null || phone.length() < 11) {
			return phone;
		}
		// Longer text keeps everything from index 7 onward, so 12 chars give 3 + **** + 5.
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
