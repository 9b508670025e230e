/*
 * Builds one sliding-menu row per Item, inflating slidingmenu_item anew for each position and
 * colouring it from the subapp look in RalnovioApplication. The item's runtime type picks how the
 * row is filled. Section headers are also reported as disabled, so the list does not let them be
 * tapped.
 */
package com.ralnovio;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnovio.models.slidingmenu.Item;
import com.ralnovio.models.slidingmenu.SectionItem;
import com.ralnovio.models.slidingmenu.SlidingFavoritesItem;
import com.ralnovio.models.slidingmenu.SuggestionItem;

import fresh.mavie.R;

import java.util.ArrayList;

/**
 * Shows the rows of the sliding menu: section headers, favourites with their unread count and
 * suggestions.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

	private final RalnovioApplication mApp;
	private final LayoutInflater mInflater;

	public EntryAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
		mApp = (RalnovioApplication) context.getApplicationContext();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean isEnabled(int position) {
		// Section headers are the only rows that cannot be clicked; favourites and suggestions
		// stay enabled.
		return !(getItem(position) instanceof SectionItem);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.slidingmenu_item, parent, false);
		TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
		TextView counter = (TextView) v.findViewById(R.id.list_item_entry_counter);
		// The default colours are set first so that the section branch below can override the
		// title colour.
		title.setTextColor(mApp.getColor("menu_item_title"));
		counter.setTextColor(mApp.getColor("menu_counter"));
		Item item = getItem(position);
		if (item instanceof SectionItem) {
			title.setText(((SectionItem) item).getTitle());
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setTextColor(mApp.getColor("menu_section_title"));
		} else if (item instanceof SlidingFavoritesItem) {
			SlidingFavoritesItem favorite = (SlidingFavoritesItem) item;
			title.setText(favorite.getName());
			// A count of 0 leaves the counter blank; a favourite with 3 unread messages shows "3".
			if (favorite.getNumUnreadMessages() > 0) {
				counter.setText(String.valueOf(favorite.getNumUnreadMessages()));
			}
		} else {
			// Any item that is neither a section nor a favourite is treated as a SuggestionItem.
			title.setText(((SuggestionItem) item).getName());
		}
		return v;
	}
}
