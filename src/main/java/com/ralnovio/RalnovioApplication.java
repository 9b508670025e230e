/*
 * Keeps state shared across the app: the subapp JSON from the last successful login in memory, the
 * favourites list serialised to a private file, and the stored code, read message ids and
 * favourite team ids in the "Prefs" shared preferences. The look getters build a resource name
 * from a prefix and the given name and look it up by name at run time. setSubApp is called by the
 * request helper on each successful login; it stores the code and merges the subapp into the
 * favourites. onCreate sets up the shared ImageLoader before any activity uses it.
 */
package com.ralnovio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.models.slidingmenu.SuggestionItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the logged in subapp, the favourites and the look of the app. Look names resolve to
 * resources by prefix: "common_" for the app's own look (used before a subapp is chosen),
 * "subapp_" for the look of the subapps and "global_" for app-wide switches.
 */
public class RalnovioApplication extends Application {

	/**
	 * Name of the private file that holds the serialised favourites list.
	 */
	private static final String FAVORITES_FILE = "favorites";

	/**
	 * Kept only in memory; of the subapp, only its code is also written to the preferences.
	 */
	private JSONObject mSubApp;

	@Override
	public void onCreate() {
		super.onCreate();
		// Images are cached in memory and on disc by default, for every display call that does not
		// pass its own options.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build());
	}

	private int getResourceId(String name, String type) {
		// getIdentifier returns 0 when this package has no resource of that name and type; the
		// getters that then read the resource throw Resources.NotFoundException.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	public int getColor(String name) {
		return getResources().getColor(getResourceId("subapp_" + name, "color"));
	}

	public int getCommonColor(String name) {
		return getResources().getColor(getResourceId("common_" + name, "color"));
	}

	/**
	 * The colour as "#aarrggbb" text.
	 */
	public String getColorHtml(String name) {
		// %08x prints all 32 bits of the ARGB int with leading zeros, so opaque red 0xFFFF0000
		// becomes "#ffff0000".
		return String.format("#%08x", getColor(name));
	}

	/**
	 * The drawable's resource id, 0 when there is none.
	 */
	public int getDrawableImage(String name) {
		return getResourceId("subapp_" + name, "drawable");
	}

	public int getCommonImage(String name) {
		return getResourceId("common_" + name, "drawable");
	}

	public String getCommonString(String name) {
		return getString(getResourceId("common_" + name, "string"));
	}

	public boolean getBool(String name) {
		return getResources().getBoolean(getResourceId("subapp_" + name, "bool"));
	}

	public boolean getGlobalBool(String name) {
		return getResources().getBoolean(getResourceId("global_" + name, "bool"));
	}

	public int getInt(String name) {
		return getResources().getInteger(getResourceId("subapp_" + name, "integer"));
	}

	public Typeface getTitleFont() {
		return Typeface.DEFAULT_BOLD;
	}

	public Typeface getCommonTitleFont() {
		return Typeface.DEFAULT_BOLD;
	}

	public int getPaddingLeft() {
		// Padding is stored as an integer in dp and converted here; 8 becomes 16 px on a screen of
		// density 2.0.
		return Utils.dipToPixels(this, getInt("padding_left"));
	}

	public int getPaddingTop() {
		return Utils.dipToPixels(this, getInt("padding_top"));
	}

	public int getPaddingRight() {
		return Utils.dipToPixels(this, getInt("padding_right"));
	}

	public int getPaddingBottom() {
		return Utils.dipToPixels(this, getInt("padding_bottom"));
	}

	public int getPaddingBetween() {
		return Utils.dipToPixels(this, getInt("padding_between"));
	}

	public GradientDrawable getContentBlockBackground() {
		// The cast needs the resource to inflate to a GradientDrawable, as a shape drawable does.
		return (GradientDrawable) getResources().getDrawable(getDrawableImage("content_block_background"));
	}

	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	/**
	 * The login answer of the subapp that is logged in, null before a login.
	 */
	public JSONObject getSubApp() {
		return mSubApp;
	}

	/**
	 * Keeps a successful login: the subapp, its code as the stored code and its place among the
	 * favourites.
	 */
	public void setSubApp(JSONObject subApp) {
		mSubApp = subApp;
		String code = subApp.optString("code");
		// commit writes the code to "Prefs" synchronously before the favourites are updated.
		getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("code", code).commit();

		ArrayList<FavoritesItem> favorites = readFavorites();
		FavoritesItem favorite = getFavoriteByCode(favorites, code);
		// A code not yet among the favourites is added with empty fields, which the lines below
		// fill in. Each later login of the same code updates that one entry instead of adding a
		// duplicate.
		if (favorite == null) {
			favorite = new FavoritesItem(code, "", "");
			favorites.add(favorite);
		}
		favorite.setName(subApp.optString("name"));
		favorite.setStyle(subApp.optString("style"));
		favorite.setNumCategories(subApp.optInt("num_categories"));
		favorite.setNumMessages(subApp.optInt("num_messages"));
		favorite.setHasLoggedInBefore(true);
		// The whole list is written back each time.
		writeFavorites(favorites);
	}

	/**
	 * Stores the logo that a login answer names; called off the main thread.
	 */
	public void storeLogo(String code, String logoUrl) {
		try {
			// Copies the URL's bytes into the private file "logo_<code>" in 4 KB chunks. Any
			// failure is only printed, and the login goes on without a logo.
			InputStream in = new URL(logoUrl).openStream();
			FileOutputStream out = openFileOutput("logo_" + code, Context.MODE_PRIVATE);
			byte[] buffer = new byte[4096];
			// The loop stops at the first read that returns 0 or -1.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The subapp's stored logo, null where none was stored.
	 */
	public Bitmap getLogo(Context context, String code) {
		File file = context.getFileStreamPath("logo_" + code);
		// Reads the same "logo_<code>" file that storeLogo writes, here through the given context.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public ArrayList<SuggestionItem> getSuggestions() {
		ArrayList<SuggestionItem> suggestions = new ArrayList<SuggestionItem>();
		// With no login, or no "suggestions" array in it, the result is an empty list.
		JSONArray json = mSubApp == null ? null : mSubApp.optJSONArray("suggestions");
		for (int i = 0; json != null && i < json.length(); i++) {
			JSONObject suggestion = json.optJSONObject(i);
			suggestions.add(new SuggestionItem(suggestion.optString("code"), suggestion.optString("name")));
		}
		return suggestions;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<FavoritesItem> readFavorites() {
		// Any failure to read or cast, including a first run with no file yet, gives an empty
		// list, so callers never get null.
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(FAVORITES_FILE));
			ArrayList<FavoritesItem> favorites = (ArrayList<FavoritesItem>) in.readObject();
			in.close();
			return favorites;
		} catch (Exception e) {
			return new ArrayList<FavoritesItem>();
		}
	}

	private void writeFavorites(ArrayList<FavoritesItem> favorites) {
		try {
			// Overwrites the file with the whole list; failures are only printed.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(FAVORITES_FILE, Context.MODE_PRIVATE));
			out.writeObject(favorites);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static FavoritesItem getFavoriteByCode(ArrayList<FavoritesItem> favorites, String code) {
		// Returns the first entry whose code matches, or null.
		for (FavoritesItem favorite : favorites) {
			if (favorite.getCode().equals(code)) {
				return favorite;
			}
		}
		return null;
	}

	public FavoritesItem getFavoriteByCode(String code) {
		// Reads the file on every call, so changing the returned item does not change the stored
		// list.
		return getFavoriteByCode(readFavorites(), code);
	}

	public void deleteFavorite(String code) {
		ArrayList<FavoritesItem> favorites = readFavorites();
		// For an unknown code the lookup gives null, remove(null) finds nothing, and the list is
		// written back unchanged.
		favorites.remove(getFavoriteByCode(favorites, code));
		writeFavorites(favorites);
	}

	/**
	 * The ids of the subapp's messages that were read.
	 */
	public ArrayList<String> readMessageIdsRead(String code) {
		return new ArrayList<String>(getSharedPreferences("Prefs", Context.MODE_PRIVATE)
				.getStringSet("messages_read_" + code, new HashSet<String>()));
	}

	private Set<String> getFavoriteTeamIds() {
		// The set that getStringSet returns must not be modified, so it is copied here before
		// callers add or remove ids.
		return new HashSet<String>(getSharedPreferences("Prefs", Context.MODE_PRIVATE)
				.getStringSet("favorite_teams", new HashSet<String>()));
	}

	private void setFavoriteTeamIds(Set<String> ids) {
		getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putStringSet("favorite_teams", ids).commit();
	}

	public boolean isFavoriteTeamId(int teamId) {
		// Team ids are kept as strings, so team 42 is stored as "42".
		return getFavoriteTeamIds().contains(String.valueOf(teamId));
	}

	public void addFavoriteTeamId(int teamId) {
		Set<String> ids = getFavoriteTeamIds();
		ids.add(String.valueOf(teamId));
		setFavoriteTeamIds(ids);
	}

	public void removeFavoriteTeamId(int teamId) {
		Set<String> ids = getFavoriteTeamIds();
		ids.remove(String.valueOf(teamId));
		setFavoriteTeamIds(ids);
	}
}
