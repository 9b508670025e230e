/*
 * Checks lookups of resources by name and that state written through one RalnovioApplication is
 * read back by another: newInstance attaches a second instance to the same base context, so it can
 * only see what the first stored.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RalnovioApplicationTest extends Harness {

	private RalnovioApplication newInstance() {
		RalnovioApplication fresh = new RalnovioApplication();
		// attachBaseContext is protected, hence the reflective call; the shared base context gives
		// both instances the same preferences.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		return fresh;
	}

	@Test
	public void namesResolveByPrefixAndMissingImagesGiveZero() {
		// An unknown name gives 0; a color comes back as "#" and eight hex digits, alpha first, so
		// substring(3) leaves the rgb part.
		assertEquals(0, app.getDrawableImage("bestaat_niet"));
		assertTrue(app.getDrawableImage("dummy_image") > 0);
		assertTrue(app.getCommonImage("standard_logo") != app.getDrawableImage("standard_logo"));
		assertEquals("#ff212121", app.getColorHtml("regular_text_colorhtml"));
		assertEquals("212121", app.getColorHtml("regular_text_colorhtml").substring(3));
	}

	@Test
	public void loginsAndFavoritesSurviveANewInstance() throws Exception {
		// A second login to a replaces its favorite, so after b is deleted one entry remains, A2
		// with 6 messages, and the stored code is a, the last one set.
		app.setSubApp(new JSONObject("{\"code\":\"a\",\"name\":\"A\",\"num_messages\":4}"));
		app.setSubApp(new JSONObject("{\"code\":\"b\",\"name\":\"B\"}"));
		app.setSubApp(new JSONObject("{\"code\":\"a\",\"name\":\"A2\",\"num_messages\":6}"));
		app.deleteFavorite("b");
		app.addFavoriteTeamId(7);
		app.addFavoriteTeamId(8);
		app.removeFavoriteTeamId(8);

		RalnovioApplication fresh = newInstance();
		assertEquals(1, fresh.readFavorites().size());
		assertEquals("A2", fresh.getFavoriteByCode("a").getName());
		assertEquals(6, fresh.getFavoriteByCode("a").getNumMessages());
		assertEquals("a", fresh.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", null));
		assertTrue(fresh.isFavoriteTeamId(7));
		assertFalse(fresh.isFavoriteTeamId(8));
	}
}
