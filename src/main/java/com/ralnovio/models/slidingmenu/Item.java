package com.ralnovio.models.slidingmenu;

/**
 * A row of the sliding menu.
 */
public interface Item {
}
