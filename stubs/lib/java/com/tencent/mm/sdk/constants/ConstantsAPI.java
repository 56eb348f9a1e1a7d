package com.tencent.mm.sdk.constants;

/** Stand-in for the WeChat SDK (not served): the type of a payment request and its response. */
public final class ConstantsAPI {
	/**
	 * Set to 1 here; the WeChat SDK uses 5.
	 */
	public static final int COMMAND_PAY_BY_WX = 1;
}
