/*
 * Holds a voice message's file name, remote and local locations and length. They are set all at
 * once by the four-argument constructor or one by one through the setters.
 */
package com.android.hbs.beibouchat.im.model;

/**
 * Body of a voice message: the recording at remoteUrl, kept as localUrl/fileName on this phone,
 * length seconds long.
 */
public class VoiceMessageBody {

	private String fileName;
	private String remoteUrl;
	private String localUrl;
	/**
	 * An int, so a recording's length is whatever whole number the caller passes; it is 0 when
	 * unset.
	 */
	private int length;

	public VoiceMessageBody() {
	}

	public VoiceMessageBody(String fileName, String remoteUrl, String localUrl, int length) {
		this.fileName = fileName;
		this.remoteUrl = remoteUrl;
		this.localUrl = localUrl;
		this.length = length;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
