/*
 * Drives the Search activity against the ContentServer: type fills the search field and awaits the
 * query's answer, after which the list, the empty-view text, logos, dialogs, toasts and started
 * activities are checked. setUp builds a fresh activity after Harness has started the server and
 * cleared the registered handlers.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fresh.mavie.R;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends Harness {

	private Search search;
	private ListView list;

	@Before
	public void setUp() {
		// Built with setup so the activity is resumed and its views, including mlist, exist before
		// each test.
		search = Robolectric.buildActivity(Search.class).setup().get();
		list = (ListView) search.findViewById(R.id.mlist);
	}

	private void type(String text) throws Exception {
		((EditText) search.findViewById(R.id.search)).setText(text);
		awaitResponses();
	}

	private String emptyText() {
		return ((TextView) search.findViewById(R.id.empty_search_view)).getText().toString();
	}

	@Test
	public void typingListsMatchingSubappsWithLogos() throws Exception {
		// Under 3 characters nothing is listed and the hint asks for more; "rood" then matches one
		// subapp.
		type("ro");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("Typ minimaal 3 tekens", emptyText());

		type("rood");
		assertEquals(1, list.getAdapter().getCount());
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("VV Rood", ((TextView) row.findViewById(R.id.list_item_entry_title)).getText().toString());
		// The logo arrives later, so the looper runs until the ImageView holds a bitmap not
		// created from the placeholder resource.
		await(new Callable<Boolean>() {
			public Boolean call() {
				// the logo from the server replaces the placeholder
				Drawable logo = ((ImageView) row.findViewById(R.id.logo)).getDrawable();
				return logo instanceof BitmapDrawable && shadowOf(logo).getCreatedFromResId() != R.drawable.subapp_dummy_image;
			}
		});
		assertEquals(View.VISIBLE, search.findViewById(R.id.searchicon).getVisibility());

		// A query with no match empties the list and switches the hint to no results.
		type("xyz");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("Geen resultaten gevonden", emptyText());

		// the answer to the trimmed query is kept
		type("rood ");
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void answerToAnOlderQueryIsDropped() throws Exception {
		type("rood");
		// Delivers an answer for "roo" while "rood" is current; since its searchstring is not the
		// current query, the empty app list is ignored and the one row stays.
		Intent older = new Intent("ACTION_SEARCH_SUBAPPS").putExtra("searchstring", "roo");
		search.onHttpResponseSuccess("ACTION_SEARCH_SUBAPPS", "", new JSONObject("{\"apps\":[]}"), older);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void tappingAResultLogsInAndOpensMain() throws Exception {
		type("blauw");
		// The progress dialog shows while the login is out; once it is answered Main opens, the
		// application holds hcblauw and the dialog is closed.
		list.performItemClick(null, 0, 0);
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		awaitResponses();
		assertEquals(Main.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		assertEquals("hcblauw", app.getSubApp().getString("code"));
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
	}

	@Test
	public void replacedSubappAsksFirst() throws Exception {
		// a dialog refused for another replaced app leaves no trace
		search.logintoSubapp("hcblauw", "HC Blauw", true, "");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// vvgroen is replaced, so the tap only opens the not-available dialog and starts nothing
		// until its positive button logs in.
		type("groen");
		list.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.search_app_not_available_title), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(search).getNextStartedActivity() == null);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitResponses();
		assertEquals(Main.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		assertEquals("vvgroen", app.getSubApp().getString("code"));
	}

	@Test
	public void emptyCodeAsksForACode() {
		search.logintoSubapp("", "", false, "");
		assertEquals(search.getString(R.string.login_label_givecode), ShadowToast.getTextOfLatestToast());
	}
}
