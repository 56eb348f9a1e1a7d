/*
 * Holds an image message's file name, three locations and pixel size. The five-argument
 * constructor fills these in from a received image and leaves localUrl null.
 */
package com.android.hbs.beibouchat.im.model;

/**
 * Body of an image message: the full image at remoteUrl, its small copy at thumbnailUrl and, for
 * an image sent from this phone, the file at localUrl.
 */
public class ImageMessageBody {

	private String fileName;
	private String localUrl;
	private String remoteUrl;
	private String thumbnailUrl;
	/**
	 * width and height are stored exactly as the caller passes them, with no check, and the
	 * no-argument constructor leaves both at 0.
	 */
	private int width;
	private int height;

	public ImageMessageBody() {
	}

	public ImageMessageBody(long time, String remoteUrl, String thumbnailUrl, int width, int height) {
		// The file name comes from the time and not from either URL: time 1500 gives "1500.jpg".
		this.fileName = time + ".jpg";
		this.remoteUrl = remoteUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.width = width;
		this.height = height;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
