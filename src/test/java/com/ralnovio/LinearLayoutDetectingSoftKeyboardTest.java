/*
 * Builds the Search activity and lays out its search_background by hand to check that the logo
 * follows the height: 800 then 400 pixels hides it, as a soft keyboard shrinking the screen would,
 * and 800 again shows it.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;

import android.view.View;

import fresh.mavie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinearLayoutDetectingSoftKeyboardTest {

	@Test
	public void searchLogoHidesWhileTheLayoutShrinks() {
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		View layout = search.findViewById(R.id.search_background);
		View logo = search.findViewById(R.id.logo);
		layout.layout(0, 0, 480, 800);
		layout.layout(0, 0, 480, 400);
		assertEquals(View.GONE, logo.getVisibility());
		layout.layout(0, 0, 480, 800);
		assertEquals(View.VISIBLE, logo.getVisibility());
	}
}
