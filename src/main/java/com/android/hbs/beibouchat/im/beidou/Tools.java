/*
 * Turns hex text into bytes for building device frames.
 */
package com.android.hbs.beibouchat.im.beidou;

/**
 * Byte helpers for device frames.
 */
public class Tools {

	/** "2452" to {0x24, 0x52}; case does not matter. */
	public static byte[] hexStringToBytes(String hex) {
		// Two characters per byte; an odd last character is dropped and a non-hex pair throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
