/*
 * Maps a top-up state number to its display text through getName.
 */
package com.android.hbs.beibouchat.im.model;

/**
 * Result of a top-up as the balance report ($BDBYE, PREPAID_CALLBACK) gives it: 1 is success,
 * any other state a failure.
 */
public enum Top_UpState {
	FAIL(0, "充值失败"), SUCCESS(1, "充值成功");

	private final int state;
	private final String name;

	Top_UpState(int state, String name) {
		this.state = state;
		this.name = name;
	}

	/**
	 * Scans values() for a matching state. Any number other than 0 or 1, for example 7, gets
	 * FAIL's text, so the result is never null.
	 */
	public static String getName(int state) {
		for (Top_UpState s : values()) {
			if (s.state == state) {
				return s.name;
			}
		}
		return FAIL.name;
	}
}
