/*
 * A plain bean of a contact's id, name, url, phone, contact name, status and first letter, every
 * field a String with a bare getter and setter and no checks.
 */
package com.android.hbs.beibouchat.im.model;

/**
 * A phone contact, matched by phone against the registered users (phonesFriend).
 */
public class ContactInfo {

	private String id;
	private String name;
	private String url;
	private String phone;
	/**
	 * Kept apart from name, so the two can differ for the same contact.
	 */
	private String contactName;
	private String status;
	/**
	 * A String, not a char, so nothing here limits it to one letter.
	 */
	private String firstLetter;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}
}
