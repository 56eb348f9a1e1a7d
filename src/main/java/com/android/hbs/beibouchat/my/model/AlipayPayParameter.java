/*
 * Plain holder for an order's fields, each kept as a String exactly as set, amount included. No
 * number format or rounding is applied. Nothing is checked or derived, and each getter returns
 * null until its setter has run.
 */
package com.android.hbs.beibouchat.my.model;

/**
 * An Alipay order as alipay returns it.
 */
public class AlipayPayParameter {

	private String traderNO;
	private String partner;
	private String seller;
	private String privateKey;
	private String subject;
	private String productDescription;
	/**
	 * Kept as text. For example, "0.01" stays "0.01" with no conversion.
	 */
	private String amount;
	private String notifyUrl;

	public String getTraderNO() {
		return traderNO;
	}

	public void setTraderNO(String traderNO) {
		this.traderNO = traderNO;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getSeller() {
		return seller;
	}

	public void setSeller(String seller) {
		this.seller = seller;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}
}
