package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK (not served): WeChat's answer to a request; errCode 0 is success. */
public abstract class BaseResp {
	/**
	 * Only errCode here; the SDK's BaseResp also has errStr, transaction and openId.
	 */
	public int errCode;

	public abstract int getType();
}
