package org.briverel.entity;

public class NotifyMessageBody extends MessageBody {

	// 通知码, see NotifyCode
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
