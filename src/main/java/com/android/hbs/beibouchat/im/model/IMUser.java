/*
 * A friend record belonging to one login user. The fields username and loginUserId both carry @Id,
 * while id stays null for a user that is not stored. getToNick picks the name to display from
 * remark and nick; every other member is plain get/set state.
 */
package com.android.hbs.beibouchat.im.model;

import com.yolanda.db.Id;

/**
 * A friend of the login user, kept in the database per login user. id is the database row id,
 * so a user that is not stored (a stranger shown as a user) has none.
 */
public class IMUser {

	private Long id;
	@Id
	private String username;
	@Id
	private String loginUserId;
	private String nick;
	private String remark;
	private String avatar;
	private String location;
	private String phone;
	private String header;

	public IMUser() {
	}

	/**
	 * Builds a user with only a name and a nick. id, loginUserId and the other fields stay null
	 * until they are set, as for a stranger shown as a user.
	 */
	public IMUser(String username, String nick) {
		this.username = username;
		this.nick = nick;
	}

	/**
	 * The name shown for the friend: the remark when one is set, else the nick.
	 */
	public String getToNick() {
		// A null remark and an empty remark both fall back to nick: remark "" with nick "Tom"
		// shows "Tom". nick itself may still be null.
		return remark != null && !remark.equals("") ? remark : nick;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}
