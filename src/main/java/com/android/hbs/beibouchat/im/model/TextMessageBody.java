/*
 * Holds a text message's string; the no-argument constructor leaves it null until setMessage is
 * called.
 */
package com.android.hbs.beibouchat.im.model;

/**
 * Body of a text message.
 */
public class TextMessageBody {

	private String message;

	public TextMessageBody() {
	}

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
