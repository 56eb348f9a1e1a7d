/*
 * Four String fields kept exactly as set: the time, money, name and platform of a top-up. There is
 * no parsing or checking, and each field is null until set.
 */
package com.android.hbs.beibouchat.my.model;

/**
 * One top-up in the bill history (chargedList).
 */
public class RechargeRecordInfo {

	private String time;
	private String money;
	private String name;
	private String platform;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
}
