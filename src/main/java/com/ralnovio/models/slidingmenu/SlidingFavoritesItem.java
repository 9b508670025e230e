/*
 * Adds an unread-message count to a favorite so the sliding menu can list it as an Item; the count
 * is not passed to the superclass constructor and stays 0 until setNumUnreadMessages is called.
 */
package com.ralnovio.models.slidingmenu;

import com.ralnovio.models.FavoritesItem;

/**
 * A favourite in the sliding menu, with its number of unread messages.
 */
public class SlidingFavoritesItem extends FavoritesItem implements Item {
	private static final long serialVersionUID = 1L;
	private int numUnreadMessages;

	public SlidingFavoritesItem(String code, String name, String style, int numCategories, int numMessages) {
		super(code, name, style, numCategories, numMessages);
	}

	public int getNumUnreadMessages() {
		return numUnreadMessages;
	}

	public void setNumUnreadMessages(int numUnreadMessages) {
		this.numUnreadMessages = numUnreadMessages;
	}
}
