/*
 * Packs ints into one-byte and four-byte big-endian header fields and reads four-byte fields back.
 */
package com.android.hbs.beibouchat.im.beidou;

/**
 * Big-endian conversions between ints and the bytes of a device frame.
 */
public class HeadTransfer {

	/** Four bytes, most significant first. */
	public static byte[] toHeadByte4BE(int value) {
		// 0x01020304 gives {1, 2, 3, 4}; the unsigned shift keeps a negative value's bytes exact.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/** The low byte of value, as the one-byte length field. */
	public static byte toHeadByteBE(int value) {
		// Higher bits are cut off: 300 gives 44.
		return (byte) value;
	}

	/** Four bytes, most significant first, to an int. */
	public static int toHeadInt4BE(byte[] bytes) {
		// Masking with 0xff stops bytes of 0x80 or more from sign-extending; only the first four
		// bytes are read.
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}
}
