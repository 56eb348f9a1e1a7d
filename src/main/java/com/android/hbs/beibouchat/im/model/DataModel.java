/*
 * Two String fields with plain accessors; result is left as raw text, so callers check status
 * before they parse or show it.
 */
package com.android.hbs.beibouchat.im.model;

/**
 * The envelope of every API answer: status "0000" with its result, "1111" for a stale login, else an error whose result is the message.
 */
public class DataModel {

	private String status;
	private String result;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
