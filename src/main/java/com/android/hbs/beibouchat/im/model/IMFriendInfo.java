/*
 * A plain bean of a friend's id, name, avatar url, remark, location, phone and first letter, all
 * Strings. Besides its accessors it offers getName and getAvatarUrl, which read the same fields
 * under other names, so code using either naming sees one value.
 */
package com.android.hbs.beibouchat.im.model;

/**
 * A friend as friendList returns it.
 */
public class IMFriendInfo {

	private String friendId;
	private String friendName;
	private String friendUrl;
	private String remark;
	private String location;
	private String phone;
	private String firstLetter;

	public String getFriendId() {
		return friendId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public String getFriendUrl() {
		return friendUrl;
	}

	public void setFriendUrl(String friendUrl) {
		this.friendUrl = friendUrl;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	/**
	 * The friend's name, as the contact screens read it.
	 */
	public String getName() {
		// Same field as getFriendName; setFriendName changes both, and there is no setName.
		return friendName;
	}

	/**
	 * The friend's avatar, as the friend picker reads it.
	 */
	public String getAvatarUrl() {
		// Same field as getFriendUrl; setFriendUrl changes both.
		return friendUrl;
	}

}
