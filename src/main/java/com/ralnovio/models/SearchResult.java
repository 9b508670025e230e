/*
 * Carries the title, code and logo of one found subapp with a replaced flag and replacedName; all
 * five are set once in the constructor and only read back through getters, so an instance never
 * changes after it is built.
 */
package com.ralnovio.models;

/**
 * A subapp found by a search or a code check.
 */
public class SearchResult {
	private String title;
	private String code;
	private String logo;
	private boolean replaced;
	private String replacedName;

	public SearchResult(String title, String code, String logo, boolean replaced, String replacedName) {
		this.title = title;
		this.code = code;
		this.logo = logo;
		this.replaced = replaced;
		this.replacedName = replacedName;
	}

	public String getTitle() {
		return title;
	}

	public String getCode() {
		return code;
	}

	public String getLogo() {
		return logo;
	}

	public boolean isReplaced() {
		return replaced;
	}

	public String getReplacedName() {
		return replacedName;
	}
}
