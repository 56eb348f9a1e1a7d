package com.android.hbs.beibouchat.global;

/**
 * Cache keys and request codes shared by the screens.
 */
public class GlobalConstant {

	/** Cache key of the login user's JSON (UserInfo). */
	public static final String LOGIN_USER_INFO = "loginUserInfo";

	/** Cache key of the phone contacts matched against registered users. */
	public static final String PHONE_CONTACT_LIST = "phoneContactList";

	/** Cache key of the area list (provinces and cities). */
	public static final String LOCATION_LIST = "locationList";

	/** Request code of an image upload, whose answer is not in the API envelope. */
	public static final int imageRequestWhat = 99999999;

	/** Request code of reporting an uploaded image (uploadStatus). */
	public static final int imageRequestWhatResult = 99999998;
}
