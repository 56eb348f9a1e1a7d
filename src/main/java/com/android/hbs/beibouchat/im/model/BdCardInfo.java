/*
 * A plain bean of a card's number, remark and current flag, with bare accessors and no checks.
 */
package com.android.hbs.beibouchat.im.model;

/**
 * A BeiDou card of the user, as beidouList returns it.
 */
public class BdCardInfo {

	private String number;
	private String remark;
	/**
	 * Kept as text, not a boolean; nothing here interprets it.
	 */
	private String isCurrent;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getIsCurrent() {
		return isCurrent;
	}

	public void setIsCurrent(String isCurrent) {
		this.isCurrent = isCurrent;
	}
}
