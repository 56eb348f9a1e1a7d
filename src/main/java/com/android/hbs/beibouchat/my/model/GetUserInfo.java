/*
 * Plain holder in which every field is a String, the two flags included. isMyFriend and
 * isInBlackList are not booleans, so callers must compare them as text. Nothing is checked here,
 * and each getter returns null until its setter has run.
 */
package com.android.hbs.beibouchat.my.model;

/**
 * A user as getUser returns it.
 */
public class GetUserInfo {

	private String id;
	private String name;
	private String url;
	private String remark;
	private String location;
	private String isMyFriend;
	private String isInBlackList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public String getIsMyFriend() {
		return isMyFriend;
	}

	public void setIsMyFriend(String isMyFriend) {
		this.isMyFriend = isMyFriend;
	}

	public String getIsInBlackList() {
		return isInBlackList;
	}

	public void setIsInBlackList(String isInBlackList) {
		this.isInBlackList = isInBlackList;
	}
}
