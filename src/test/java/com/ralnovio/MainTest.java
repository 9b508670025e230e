/*
 * Drives the Main activity against the ContentServer that Harness starts. start logs in to each
 * given code in turn before building Main, so the last code becomes the current subapp and the
 * others stay favorites; every action that sends a request is followed by awaitResponses before
 * views, page fragments, menu rows, dialogs or toasts are checked. Page fragments are found by the
 * tag "page-" plus their id.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.models.slidingmenu.SectionItem;
import com.ralnovio.models.slidingmenu.SlidingFavoritesItem;
import com.ralnovio.models.slidingmenu.SuggestionItem;
import com.ralnovio.pages.Twitter;
import com.ralnovio.pages.WebPage;

import fresh.mavie.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends Harness {

	/**
	 * Set by start; every view helper below reads it, so start must run first.
	 */
	private Main main;

	private Main start(String... codes) throws Exception {
		for (String code : codes) {
			login(code);
		}
		// Main is built only after the logins, then its own start-up requests are awaited.
		main = Robolectric.buildActivity(Main.class).setup().get();
		awaitResponses();
		return main;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private View menuView() {
		return main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
	}

	private ListView menuList() {
		return (ListView) menuView().findViewById(R.id.mlist);
	}

	private void tab(int index) throws Exception {
		((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(index).performClick();
		// Pending transactions run at once so the chosen page is shown before the checks, then any
		// request the page sends is awaited.
		main.getSupportFragmentManager().executePendingTransactions();
		awaitResponses();
	}

	private Fragment page(int id) {
		return main.getSupportFragmentManager().findFragmentByTag("page-" + id);
	}

	private EditText openMenuSearch() {
		main.findViewById(R.id.menu_button).performClick();
		// The looper runs so the menu is open before its views are read; focusing the search field
		// switches the menu into search mode.
		shadowOf(Looper.getMainLooper()).idle();
		EditText search = (EditText) menuView().findViewById(R.id.search);
		search.requestFocus();
		return search;
	}

	@Test
	public void showsTheSubappNameAndOneTabPerPage() throws Exception {
		// vvrood has four tabs, the Twitter page 12 at index 1; switching tabs hides the other
		// page rather than removing it, so page(11) is still found after tab(1).
		start("vvrood");
		assertEquals("VV Rood", text(R.id.subapp_name));
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabs);
		assertEquals(4, tabs.getChildCount());
		assertEquals("Twitter", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertTrue(page(11).isVisible());

		tab(1);
		assertTrue(page(12) instanceof Twitter);
		assertTrue(page(12).isVisible());
		assertTrue(page(11).isHidden());
		tab(0);
		assertTrue(page(11).isVisible());
		assertTrue(page(12).isHidden());
	}

	@Test
	public void menuListsFavoritesCurrentFirstThenSuggestionsAndLoadsOne() throws Exception {
		// The menu then has 6 rows: the favorites header at 0, current vvrood at 1, hcblauw at 2,
		// the suggestions header at 4 and vvgroen at 5.
		start("hcblauw", "vvrood");
		ListView list = menuList();
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("FAVORIETEN", ((SectionItem) list.getAdapter().getItem(0)).getTitle());
		assertEquals("vvrood", ((SlidingFavoritesItem) list.getAdapter().getItem(1)).getCode());
		assertEquals("hcblauw", ((SlidingFavoritesItem) list.getAdapter().getItem(2)).getCode());
		assertEquals("SUGGESTIES", ((SectionItem) list.getAdapter().getItem(4)).getTitle());
		assertEquals("vvgroen", ((SuggestionItem) list.getAdapter().getItem(5)).getCode());

		main.findViewById(R.id.menu_button).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// Clicking row 2 loads hcblauw: the menu closes, hcblauw's two tabs replace vvrood's four
		// and the rebuilt list puts hcblauw first.
		list.performItemClick(null, 2, 0);
		awaitResponses();
		assertEquals("HC Blauw", text(R.id.subapp_name));
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.tabs)).getChildCount());
		assertEquals("hcblauw", ((SlidingFavoritesItem) menuList().getAdapter().getItem(1)).getCode());
	}

	@Test
	public void longPressDeletesAnotherFavoriteButNotTheCurrent() throws Exception {
		start("hcblauw", "vvrood");
		ListView list = menuList();
		// Row 1 is the current subapp, so a long press only shows a toast; row 2 asks in a dialog
		// and its positive button deletes hcblauw.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		assertEquals(main.getString(R.string.leftmenu_delete_current), ShadowToast.getTextOfLatestToast());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.leftmenu_delete_app_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitResponses();
		assertNull(app.getFavoriteByCode("hcblauw"));
		assertEquals(1, app.readFavorites().size());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			assertFalse(item instanceof SlidingFavoritesItem && ((SlidingFavoritesItem) item).getCode().equals("hcblauw"));
		}
	}

	@Test
	public void menuSearchListsLoadsAndStops() throws Exception {
		start("vvrood");
		EditText search = openMenuSearch();
		ListView results = (ListView) menuView().findViewById(R.id.searchlist);
		// Focus alone, with no text, shows the empty-search view in place of the favorites list.
		assertEquals(View.VISIBLE, menuView().findViewById(R.id.empty_search_view).getVisibility());
		assertEquals(View.GONE, menuList().getVisibility());

		search.setText("ro");
		awaitResponses();
		assertEquals("Typ minimaal 3 tekens", ((TextView) menuView().findViewById(R.id.empty_search_view)).getText().toString());
		search.setText("groen "); // the answer to the trimmed query is kept
		awaitResponses();
		assertEquals(1, results.getAdapter().getCount());
		// vvgroen is replaced, so the tap opens the not-available dialog; its positive button logs
		// in and Main switches to it.
		results.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.search_app_not_available_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitResponses();
		assertEquals("VV Groen", text(R.id.subapp_name));

		search = openMenuSearch();
		search.setText("rood");
		awaitResponses();
		View stop = menuView().findViewById(R.id.stopsearchcontainer);
		// The stop button works in two steps: the first press clears the text, the second drops
		// focus and brings back the favorites list.
		stop.performClick();
		assertEquals("", search.getText().toString());
		stop.performClick();
		assertFalse(search.hasFocus());
		assertEquals(View.VISIBLE, menuList().getVisibility());
		assertEquals(View.GONE, menuView().findViewById(R.id.searchlist).getVisibility());

		// closing the menu resets its search
		search.requestFocus();
		search.setText("rood");
		awaitResponses();
		main.findViewById(R.id.menu_button).performClick();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertEquals("", search.getText().toString());
		assertFalse(search.hasFocus());
	}

	@Test
	public void unreadCountsAreMessagesLessThoseRead() throws Exception {
		// m1 and m2 are stored as read for vvrood under messages_read_ plus its code before Main
		// starts; the rows then show 3 unread for vvrood and 2 for hcblauw, and the header total
		// is 3 + 2 = 5.
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
				.putStringSet("messages_read_vvrood", new HashSet<String>(Arrays.asList("m1", "m2"))).commit();
		start("hcblauw", "vvrood");
		assertEquals(3, ((SlidingFavoritesItem) menuList().getAdapter().getItem(1)).getNumUnreadMessages());
		assertEquals(2, ((SlidingFavoritesItem) menuList().getAdapter().getItem(2)).getNumUnreadMessages());
		assertEquals("5", text(R.id.unread_count));
	}

	/**
	 * The mcc999 qualifier picks a resource set in which the menu shows startsearch; pressing it
	 * checks the typed text as a code, so "fout" gives the incorrect-code toast and "hcblauw" one
	 * result.
	 */
	@Test
	@Config(qualifiers = "mcc999")
	public void startSearchChecksTheCode() throws Exception {
		start("vvrood");
		EditText search = openMenuSearch();
		View startSearch = menuView().findViewById(R.id.startsearch);
		assertEquals(View.VISIBLE, startSearch.getVisibility());
		search.setText("fout");
		startSearch.performClick();
		awaitResponses();
		assertEquals(main.getString(R.string.login_label_incorrectcode), ShadowToast.getTextOfLatestToast());

		search.setText("hcblauw");
		startSearch.performClick();
		awaitResponses();
		ListView results = (ListView) menuView().findViewById(R.id.searchlist);
		assertEquals(1, results.getAdapter().getCount());
	}

	@Test
	public void webPageTabShowsTheServersUrlOrTheEmptyText() throws Exception {
		// vvrood's page 14 is a WebPage loading the url the server gives; after start logs in to
		// hcblauw, its page 21 gets none and the first child beside the WebView shows
		// url_empty_error.
		start("vvrood");
		tab(3);
		assertTrue(page(14) instanceof WebPage);
		WebView webView = (WebView) page(14).getView().findViewById(R.id.webview);
		assertEquals("http://localhost:8089/web/vvrood", shadowOf(webView).getLastLoadedUrl());

		start("hcblauw");
		webView = (WebView) page(21).getView().findViewById(R.id.webview);
		ViewGroup parent = (ViewGroup) webView.getParent();
		assertEquals(main.getString(R.string.url_empty_error), ((TextView) parent.getChildAt(0)).getText().toString());
	}
}
