/*
 * Models a chat message with enums for kind, chat type, state and direction, and builds one
 * through two factories that set the direction-specific fields. The payload lives twice, as the
 * body object and as its JSON text in bodyJson: setBody writes both, and getBody parses the text
 * back by type when only the text is present. Status is a Status name kept as a String, so it is
 * compared as text.
 */
package com.android.hbs.beibouchat.im.model;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.utils.GenerateMessageIDUtil;
import com.yolanda.db.Id;

/**
 * One chat message, kept in the database: userName is the login user, toChatUsername (the
 * receipt) the friend of the conversation. The body is stored as JSON in bodyJson and read back
 * by type.
 */
public class IMMessage {

	public enum Type {
		TXT, IMAGE, VOICE
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public enum Status {
		SUCCESS, FAIL, INPROGRESS, CREATE
	}

	public enum Direct {
		SEND, RECEIVE
	}

	@Id
	private long id;
	private String msgId;
	private Type type;
	private ChatType chatType;
	private Direct direct;
	/**
	 * Public as well as behind accessors; it holds a Status name as text.
	 */
	public String status;
	private String userName;
	private String toChatUsername;
	private long msgTime;
	private boolean isBeidou;
	private String acked;
	private String bodyJson;
	/**
	 * A cache of bodyJson; null while only the text is set, until getBody fills it.
	 */
	private transient Object body;

	public IMMessage() {
	}

	/**
	 * A fresh msgId, chatType Chat and status CREATE; userName, receipt and time are left for the
	 * caller.
	 */
	public static IMMessage createSendMessage(Type type) {
		IMMessage message = new IMMessage();
		message.direct = Direct.SEND;
		message.type = type;
		message.msgId = GenerateMessageIDUtil.codeGenerate();
		message.chatType = ChatType.Chat;
		message.status = Status.CREATE.toString();
		return message;
	}

	/**
	 * Keeps the sender's msgId and starts as SUCCESS; chatType stays null unless set.
	 */
	public static IMMessage createReceiveMessage(Type type, String msgId) {
		IMMessage message = new IMMessage();
		message.direct = Direct.RECEIVE;
		message.type = type;
		message.msgId = msgId;
		message.status = Status.SUCCESS.toString();
		return message;
	}

	/**
	 * The three overloads limit bodies to the three known kinds.
	 */
	public void addBody(TextMessageBody body) {
		setBody(body);
	}

	public void addBody(ImageMessageBody body) {
		setBody(body);
	}

	public void addBody(VoiceMessageBody body) {
		setBody(body);
	}

	private void setBody(Object body) {
		this.body = body;
		// Written together so the stored text always matches the object.
		this.bodyJson = JSON.toJSONString(body);
	}

	/**
	 * The body of the message's type: TextMessageBody, ImageMessageBody or VoiceMessageBody.
	 */
	public Object getBody() {
		// Parses once; later calls return the cached object. With no bodyJson the result is null.
		if (body == null && bodyJson != null) {
			switch (type) {
			case IMAGE:
				body = JSON.parseObject(bodyJson, ImageMessageBody.class);
				break;
			case VOICE:
				body = JSON.parseObject(bodyJson, VoiceMessageBody.class);
				break;
			// TXT, the remaining type, is read as TextMessageBody.
			default:
				body = JSON.parseObject(bodyJson, TextMessageBody.class);
				break;
			}
		}
		return body;
	}

	public long getId() {
		return id;
	}

	public String getMsgId() {
		return msgId;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public Direct getDirect() {
		return direct;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The other side of the conversation: the sender of a received message, the receiver of a
	 * sent one.
	 */
	public String getReceipt() {
		return toChatUsername;
	}

	public void setReceipt(String receipt) {
		// Same field as toChatUsername, so getReceipt and getToChatUsername always agree.
		this.toChatUsername = receipt;
	}

	public String getToChatUsername() {
		return toChatUsername;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	/**
	 * A send date as the IM server gives it, in ms.
	 */
	public void setMsgTime(String msgTime) {
		// Text that is not a whole number throws NumberFormatException and leaves msgTime
		// unchanged.
		this.msgTime = Long.parseLong(msgTime);
	}

	public boolean isBeidou() {
		return isBeidou;
	}

	public void setIsBeidou(boolean isBeidou) {
		this.isBeidou = isBeidou;
	}

	public void setAcked(String acked) {
		this.acked = acked;
	}
}
