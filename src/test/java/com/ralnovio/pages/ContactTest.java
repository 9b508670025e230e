/*
 * Drives the contact page of Main, reached through its third tab after logging in as "vvrood"
 * against the stub ContentServer. The tests check the page's list rows, its map marker and its
 * error toasts. openContact builds the activity, waits for the startup requests, clicks the tab,
 * commits the fragment, and waits again, so the page's own request has been answered before the
 * view of fragment "page-13" is returned. With serverListens false the server is stopped after
 * login and before the activity starts, so the activity's requests fail.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.ralnovio.Harness;
import com.ralnovio.Main;

import fresh.mavie.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends Harness {

	/**
	 * Set by openContact so that tests can later read strings, toasts and started activities from
	 * it.
	 */
	private Main main;

	private View openContact(boolean serverListens) throws Exception {
		login("vvrood");
		if (!serverListens) {
			ContentServer.stop();
		}
		main = Robolectric.buildActivity(Main.class).setup().get();
		awaitResponses();
		((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
		// Commits the tab's fragment right away, so its request is already sent when
		// awaitResponses waits.
		main.getSupportFragmentManager().executePendingTransactions();
		awaitResponses();
		return main.getSupportFragmentManager().findFragmentByTag("page-13").getView();
	}

	private TextView field(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	@Test
	public void listsTheContactsHidingEmptyFieldsThenTheGeneralText() throws Exception {
		ListView list = (ListView) openContact(true).findViewById(R.id.mlist);
		ListAdapter adapter = list.getAdapter();
		assertEquals(5, adapter.getCount()); // header, two contacts, general text, footer

		// Position 0 is the header, so the first contact is at position 1.
		View secretary = adapter.getView(1, null, list);
		assertEquals("Secretaris", field(secretary, R.id.title).getText().toString());
		assertEquals("Anna de Vries", field(secretary, R.id.name).getText().toString());
		assertEquals(View.VISIBLE, field(secretary, R.id.tel).getVisibility());
		assertEquals(View.GONE, field(secretary, R.id.extra).getVisibility());
		Spanned email = (Spanned) field(secretary, R.id.email).getText();
		// The e-mail address is turned into a mailto link.
		assertEquals("mailto:secretaris@vvrood.example", email.getSpans(0, email.length(), URLSpan.class)[0].getURL());

		View canteen = adapter.getView(2, null, list);
		// The canteen entry has no name, so its name field is hidden and its extra text is shown.
		assertEquals(View.GONE, field(canteen, R.id.name).getVisibility());
		assertEquals("Open op zaterdag", field(canteen, R.id.extra).getText().toString());

		View general = adapter.getView(3, null, list);
		// The general-text row reuses the contact row with the title hidden.
		assertEquals(View.GONE, field(general, R.id.title).getVisibility());
		assertEquals("Bezoek ook onze website.", field(general, R.id.tvGeneralInfo).getText().toString());
	}

	@Test
	public void mapMovesToTheAddressAndItsMarkerStartsNavigation() throws Exception {
		View map = openContact(true).findViewById(R.id.map);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		// The tap goes to the view's centre, where the marker is expected once the camera is on
		// the address.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		Intent navigation = shadowOf(main).getNextStartedActivity();
		// The data has the form "google.navigation:ll=lat,lng". Removing the prefix and splitting
		// on the comma gives the two numbers, compared within 0.001.
		String[] latLng = navigation.getDataString().replace("google.navigation:ll=", "").split(",");
		assertEquals(51.9225, Double.parseDouble(latLng[0]), 0.001);
		assertEquals(4.47917, Double.parseDouble(latLng[1]), 0.001);

		// moving the map later drops no second marker
		ShadowLog.clear();
		((MapView) map).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.93, 4.48), 13f));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// An empty log for the tag "contact" is what the test takes as no further marker being
		// placed.
		assertTrue(ShadowLog.getLogsForTag("contact").isEmpty());
	}

	@Test
	public void failedRequestShowsTheErrorText() throws Exception {
		openContact(false);
		// With the server stopped, the page shows the no-connection toast.
		assertEquals(main.getString(R.string.no_connection_message), ShadowToast.getTextOfLatestToast());
		Contact contact = (Contact) main.getSupportFragmentManager().findFragmentByTag("page-13");
		// The error callback is called directly with status 500 to check its own toast, and that
		// the page stays open.
		contact.onHttpResponseError("ACTION_GET_CONTACT_DATA", 500, "", null, new Intent());
		assertEquals(main.getString(R.string.contact_get_error), ShadowToast.getTextOfLatestToast());
		assertTrue(contact.isVisible());
	}
}
