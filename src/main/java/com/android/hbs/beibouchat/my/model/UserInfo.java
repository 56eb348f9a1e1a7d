/*
 * Every field is a String, balance and time included, so numbers must be parsed by whoever uses
 * them. ZxingBusinessCardActivity takes id, nickname and avatarUrl from the instance that Global
 * returns. Nothing is checked or derived: each setter stores its value as given, and each getter
 * returns null until set.
 */
package com.android.hbs.beibouchat.my.model;

/**
 * The login user as login returns it and the cache keeps it. time is when balance was last
 * reported (ms), shareDate when the user last shared the app.
 */
public class UserInfo {

	/**
	 * Passed through IdConversionUtils.toABC to build the card's QR link, so a change in its form
	 * changes every code drawn.
	 */
	private String id;
	private String phone;
	private String IMToken;
	private String loginToken;
	private String nickname;
	private String avatarUrl;
	private String gender;
	private String allowModifyGender;
	private String location;
	private String beidouId;
	/**
	 * Text, not a number. Read it together with time, which says when it was reported.
	 */
	private String balance;
	/**
	 * Milliseconds held as text; parse it, e.g. with Long.parseLong, before comparing or doing
	 * arithmetic.
	 */
	private String time;
	private String shareDate;
	private String isReceivedInfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getIMToken() {
		return IMToken;
	}

	public void setIMToken(String IMToken) {
		this.IMToken = IMToken;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public void setLoginToken(String loginToken) {
		this.loginToken = loginToken;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAllowModifyGender() {
		return allowModifyGender;
	}

	public void setAllowModifyGender(String allowModifyGender) {
		this.allowModifyGender = allowModifyGender;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getBeidouId() {
		return beidouId;
	}

	public void setBeidouId(String beidouId) {
		this.beidouId = beidouId;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getShareDate() {
		return shareDate;
	}

	public void setShareDate(String shareDate) {
		this.shareDate = shareDate;
	}

	public String getIsReceivedInfo() {
		return isReceivedInfo;
	}

	public void setIsReceivedInfo(String isReceivedInfo) {
		this.isReceivedInfo = isReceivedInfo;
	}
}
