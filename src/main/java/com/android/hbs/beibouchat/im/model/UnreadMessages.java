/*
 * One unread counter per conversation, stored under its chatId key.
 */
package com.android.hbs.beibouchat.im.model;

import com.yolanda.db.Id;

/**
 * Unread count of one conversation; chatId is the friend's id followed by the login user's id.
 */
public class UnreadMessages {

	@Id
	private String chatId;
	/**
	 * Starts at 0. Nothing here bounds or resets it; callers set the whole count.
	 */
	private int msgCount;

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}
}
