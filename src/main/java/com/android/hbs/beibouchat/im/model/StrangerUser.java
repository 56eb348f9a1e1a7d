/*
 * A stored record of a stranger for one login user, keyed like IMUser by username and loginUserId.
 * status tracks how far the fetch of nick, avatar and location has got.
 */
package com.android.hbs.beibouchat.im.model;

import com.yolanda.db.Id;

/**
 * A user who wrote to the login user without being a friend. status: "0" info not fetched,
 * "1" fetching, "2" fetched.
 */
public class StrangerUser {

	@Id
	private String username;
	@Id
	private String loginUserId;
	private String nick;
	private String avatar;
	private String location;
	/**
	 * Kept as the text "0", "1" or "2". It is null until setStatus is called, and null is none of
	 * the three values.
	 */
	private String status;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLoginUserId() {
		return loginUserId;
	}

	public void setLoginUserId(String loginUserId) {
		this.loginUserId = loginUserId;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
