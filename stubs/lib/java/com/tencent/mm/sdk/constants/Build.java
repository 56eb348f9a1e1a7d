package com.tencent.mm.sdk.constants;

/** Stand-in for the WeChat SDK (not served): the API level from which WeChat can pay. */
public final class Build {
	/**
	 * Set to 1 here, far below the WeChat SDK's value.
	 */
	public static final int PAY_SUPPORTED_SDK_INT = 1;
}
