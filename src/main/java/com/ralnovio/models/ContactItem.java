/*
 * Keeps five strings given once to the constructor, namely title, name, tel, email and extra, and
 * hands them back through getters; with no setters, an instance never changes after it is built.
 */
package com.ralnovio.models;

/**
 * A contact on a contact page.
 */
public class ContactItem {
	private String title;
	private String name;
	private String tel;
	private String email;
	private String extra;

	public ContactItem(String title, String name, String tel, String email, String extra) {
		this.title = title;
		this.name = name;
		this.tel = tel;
		this.email = email;
		this.extra = extra;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public String getTel() {
		return tel;
	}

	public String getEmail() {
		return email;
	}

	public String getExtra() {
		return extra;
	}
}
