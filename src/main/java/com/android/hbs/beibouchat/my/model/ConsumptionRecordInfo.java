/*
 * Each field is a String shown as-is in one text view of a ConsumptionRecordAdapter row, so any
 * formatting, such as a currency sign in money, must already be in the value.
 */
package com.android.hbs.beibouchat.my.model;

/**
 * One spending in the bill history (consumedList): its month and day, what was used, the amount.
 */
public class ConsumptionRecordInfo {

	private String month;
	private String date;
	private String number;
	private String money;

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}
}
