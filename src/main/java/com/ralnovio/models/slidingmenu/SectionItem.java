package com.ralnovio.models.slidingmenu;

/**
 * A header of the sliding menu; an empty title is a spacer.
 */
public class SectionItem implements Item {
	private final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
