/*
 * A notice body: a numeric code with its text, added to MessageBody's fields; notifyCode stays 0
 * until set.
 */
package org.briverel.entity;

public class NotifyMessageBody extends MessageBody {

	// the notice code, one of NotifyCode's
	private int notifyCode;

	private String notifyMsg;

	public int getNotifyCode() {
		return notifyCode;
	}

	public void setNotifyCode(int notifyCode) {
		this.notifyCode = notifyCode;
	}

	public String getNotifyMsg() {
		return notifyMsg;
	}

	public void setNotifyMsg(String notifyMsg) {
		this.notifyMsg = notifyMsg;
	}

}
