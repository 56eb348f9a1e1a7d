/*
 * A plain holder the SDK fills before calling back. Which fields are set depends on the case, and
 * the others stay false or null.
 */
package org.briverel.entity;

/**
 * What the SDK hands to its callbacks: a status with its text, or a received message body with
 * its type, or the raw frame when the body could not be read.
 */
public class CBData {

	private boolean status;

	private String msg;

	private MessageBody msgBody;

	private MessageType msgType;

	/**
	 * Used for the message case, which is then filled through setters.
	 */
	public CBData() {
	}

	/**
	 * Used for status callbacks, where msgBody and msgType stay null.
	 */
	public CBData(boolean status, String msg) {
		this.status = status;
		this.msg = msg;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public MessageBody getMsgBody() {
		return msgBody;
	}

	public void setMsgBody(MessageBody msgBody) {
		this.msgBody = msgBody;
	}

	public MessageType getMsgType() {
		return msgType;
	}

	public void setMsgType(MessageType msgType) {
		this.msgType = msgType;
	}
}
