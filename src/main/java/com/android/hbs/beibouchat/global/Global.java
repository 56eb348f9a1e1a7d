/*
 * Holds process-wide state in one lazily created instance, plus static fields that one screen sets
 * and another reads. The login user set here is read when notifications and outgoing messages are
 * built. The link flags chosen here decide whether a chat sends through IM or the BeiDou terminal.
 */
package com.android.hbs.beibouchat.global;

import com.android.hbs.beibouchat.im.model.VersionsInfo;
import com.android.hbs.beibouchat.my.model.UserInfo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * State of the running app: the login user, how the app is linked (IM or the BeiDou terminal),
 * and values the screens hand to each other.
 */
public class Global {

	/** IM id the server's own texts come from (top-up callbacks, card notices). */
	public static final String SERVER_IM_ID = "0#bdxx";

	public static String loginUserPhone;
	public static String wxPayOrderId;
	public static boolean isAlipayOk = false;
	public static VersionsInfo versionsInfo;
	/** The image picked for the avatar, handed back by the image picker. */
	public static File imageFile;
	public static int imageSum;
	/** province -> city -> districts, as areaList gives it */
	public static LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>> areaListData;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static Global global;

	/**
	 * Must be set before a chat message is created or a notification posted: its id becomes the
	 * sender, and its isReceivedInfo setting can suppress notifications.
	 */
	private UserInfo userInfo;
	private boolean isInit = false;
	private boolean isLink = false;
	private boolean isLogin = false;
	/**
	 * While true, ChatActivity sends texts through BeiDouManager, hides the picture and voice
	 * buttons, and flags new messages with setIsBeidou.
	 */
	private boolean isBeiDouLogin = false;
	/**
	 * Set to true by MainActivity when it shows the card-binding dialog; no code here resets it.
	 */
	private boolean showPromptBinding = false;
	/** 2 while a card number asked of the terminal is to be stored as the user's card */
	private int beidouCardIsAssignedValue = 0;

	/**
	 * Private, so getInstance is the only way to get the instance.
	 */
	private Global() {
	}

	/**
	 * Synchronized so that callers on different threads cannot each create an instance.
	 */
	public static synchronized Global getInstance() {
		if (global == null) {
			global = new Global();
		}
		return global;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/** True once the main screen has started with a login user, so the service may link. */
	public boolean isInit() {
		return isInit;
	}

	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}

	/** True while a link (IM or BeiDou) is up or being made. */
	public boolean isLink() {
		return isLink;
	}

	public void setLink(boolean isLink) {
		this.isLink = isLink;
	}

	public void setIsLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public boolean getIsBeiDouLogin() {
		return isBeiDouLogin;
	}

	public void setIsBeiDouLogin(boolean isBeiDouLogin) {
		this.isBeiDouLogin = isBeiDouLogin;
	}

	public boolean isShowPromptBinding() {
		return showPromptBinding;
	}

	public void setShowPromptBinding(boolean showPromptBinding) {
		this.showPromptBinding = showPromptBinding;
	}

	public int getBeidouCardIsAssignedValue() {
		return beidouCardIsAssignedValue;
	}

	public void setBeidouCardIsAssignedValue(int beidouCardIsAssignedValue) {
		this.beidouCardIsAssignedValue = beidouCardIsAssignedValue;
	}

	public String getServerIMID() {
		return SERVER_IM_ID;
	}
}
