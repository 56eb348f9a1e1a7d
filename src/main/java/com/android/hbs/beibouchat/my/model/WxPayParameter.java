/*
 * Holds one WeChat Pay order as plain strings with a getter and setter each, so a JSON reader or
 * the payment call can fill and read it by property name; nothing here is checked, converted or
 * derived.
 */
package com.android.hbs.beibouchat.my.model;

/**
 * A WeChat Pay order as wechatPay returns it.
 */
public class WxPayParameter {

	/**
	 * Every field stays null until its setter runs, and each getter returns exactly what was set,
	 * with no defaults.
	 */
	private String orderId;
	private String appid;
	private String partnerid;
	private String prepayid;
	/**
	 * The word package is reserved in Java, so it cannot be this field's name.
	 */
	private String wxpackage;
	private String noncestr;
	/**
	 * The timestamp is kept as text, so no number parsing or range check happens here.
	 */
	private String timestamp;
	private String sign;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getPartnerid() {
		return partnerid;
	}

	public void setPartnerid(String partnerid) {
		this.partnerid = partnerid;
	}

	public String getPrepayid() {
		return prepayid;
	}

	public void setPrepayid(String prepayid) {
		this.prepayid = prepayid;
	}

	public String getWxpackage() {
		return wxpackage;
	}

	public void setWxpackage(String wxpackage) {
		this.wxpackage = wxpackage;
	}

	public String getNoncestr() {
		return noncestr;
	}

	public void setNoncestr(String noncestr) {
		this.noncestr = noncestr;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
