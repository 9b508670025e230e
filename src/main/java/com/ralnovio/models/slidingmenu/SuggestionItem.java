package com.ralnovio.models.slidingmenu;

/**
 * A subapp that the logged in subapp suggests.
 */
public class SuggestionItem implements Item {
	private final String code;
	private final String name;

	public SuggestionItem(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
