/*
 * Holds the fields every chat message shares, set through setters. toJSON writes the object with
 * fastjson through its getters, so when it runs on a subclass, that subclass's own fields appear
 * too.
 */
package org.briverel.entity;

import com.alibaba.fastjson.JSON;

/**
 * The body of a chat message, sent as JSON inside a command's obj. The subclasses add the fields
 * of their type.
 */
public class MessageBody {

	private String uuId;

	private MessageType type;

	private String sendDate;

	private String toUser;

	private String fromUser;

	private String groupName;

	public String getUuId() {
		return uuId;
	}

	public void setUuId(String uuId) {
		this.uuId = uuId;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public String getSendDate() {
		return sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String toJSON() {
		// Unlike CmdJSON, this call has no WriteMapNullValue, so null fields are left out; a body
		// with no groupName has no groupName key at all.
		return JSON.toJSONString(this);
	}
}
