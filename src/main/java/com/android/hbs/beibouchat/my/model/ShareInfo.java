/*
 * Holds the share's title, text, link and image address as Strings, plus date. Nothing is parsed,
 * so date stays in whatever form it was set, and each getter returns null until its setter runs.
 */
package com.android.hbs.beibouchat.my.model;

/**
 * What the share API gives to share the app.
 */
public class ShareInfo {

	private String title;
	private String content;
	private String url;
	private String imageUrl;
	private String date;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
