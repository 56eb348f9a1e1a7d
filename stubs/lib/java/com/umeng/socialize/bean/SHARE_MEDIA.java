package com.umeng.socialize.bean;

/** Stand-in for Umeng's share SDK (not served): the platforms the app shares to. */
public enum SHARE_MEDIA {
	/**
	 * Umeng's enum lists many more platforms.
	 */
	WEIXIN, WEIXIN_CIRCLE, QQ, SINA
}
