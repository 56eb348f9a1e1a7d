/*
 * Mapped through com.yolanda.db, with both id and loginUserId marked @Id. BlackListAdapter reads
 * name, avatarUrl and firstLetter. firstLetter must be non-empty and the list grouped by it,
 * because the heading logic reads its first character.
 */
package com.android.hbs.beibouchat.my.model;

import com.yolanda.db.Id;

/**
 * A user on the login user's blacklist; id is the blocked user's id.
 */
public class BlackListInfo {

	@Id
	private String id;
	@Id
	private String loginUserId;
	private String name;
	private String avatarUrl;
	private String location;
	private String firstLetter;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLoginUserId() {
		return loginUserId;
	}

	public void setLoginUserId(String loginUserId) {
		this.loginUserId = loginUserId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}
}
