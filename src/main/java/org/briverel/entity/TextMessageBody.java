/*
 * A text message body: MessageBody's fields plus the message text.
 */
package org.briverel.entity;

public class TextMessageBody extends MessageBody {

	// 文本内容
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
