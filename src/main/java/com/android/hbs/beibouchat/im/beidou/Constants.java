/*
 * Shared app constants: a first-start preference key, a 150x150 upload picture size, a voice-call
 * attribute name, the assistant id "1#bdxx" built from FWXM, and a share-link prefix.
 */
package com.android.hbs.beibouchat.im.beidou;

public class Constants {
    public static final String IS_FIRST_START = "isFirstStart";

	public static final int UPLOADING_PICTURE_X_SIZE = 150;
	public static final int UPLOADING_PICTURE_Y_SIZE = 150;

	public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";

	public static final String XINXIN_ASSISTANT = "1" + BeiDouManager.FWXM; // 心信小助手
	/** 心信推广链接 */
	public static final String XINXIN_TG_URL = "http://www.share-app.example/shares?id=";
}
