/*
 * Holds the newest version's number, download URL, remark and force flag, all as text.
 */
package com.android.hbs.beibouchat.im.model;

/**
 * The newest app version, as updateAndroidApk returns it.
 */
public class VersionsInfo {

	private String version;
	private String url;
	private String remark;
	/**
	 * This is text, not a boolean. Callers decide how to read its values, and it is null when
	 * unset.
	 */
	private String force;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getForce() {
		return force;
	}

	public void setForce(String force) {
		this.force = force;
	}
}
