/*
 * Tests the teams page and the pages it opens. These are the team list with favourites first and a
 * name filter, a team's overview with its menu, and the players, program, competition and training
 * pages reached from that menu. openTeams logs in as "vvrood", sets up Main, waits for its
 * requests, and takes the list from fragment "page-11". Each later navigation goes through settle,
 * which commits pending fragment transactions and waits for the requests they start. Team pages
 * are found by tags built from the team name, such as "team-Rood 1-program". The list has a header
 * row, so ListView positions are one more than indexes into the wrapped team adapter.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralnovio.Harness;
import com.ralnovio.Main;
import com.ralnovio.models.TeamItem;

import fresh.mavie.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class TeamsTest extends Harness {

	/**
	 * Kept so that a test can pause and resume the activity.
	 */
	private ActivityController<Main> controller;
	private Main main;
	/**
	 * Set by openTeams; teams, teamName and openTeam all read it, so openTeams must run first.
	 */
	private ListView list;

	private void openTeams() throws Exception {
		login("vvrood");
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		awaitResponses();
		list = (ListView) fragment("page-11").getView().findViewById(R.id.mlist);
	}

	private Fragment fragment(String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private ListAdapter teams() {
		// The list's adapter wraps the teams with the header row. The wrapped adapter holds only
		// teams, so its counts and indexes leave the header out.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private String teamName(int i) {
		return ((TeamItem) teams().getItem(i)).getName();
	}

	private void settle() throws Exception {
		main.getSupportFragmentManager().executePendingTransactions();
		awaitResponses();
	}

	/** Taps the team in the list (the header row comes first) and returns its overview. */
	private View openTeam(int index) throws Exception {
		String name = teamName(index);
		// Only the position matters here, so no row view or id is passed.
		list.performItemClick(null, index + 1, 0);
		settle();
		return fragment("team-" + name).getView();
	}

	private TextView menuItem(View overview, String title) {
		// The menu holds rows of TextViews. Both levels are searched for an exact text match, and
		// null is returned when nothing matches.
		ViewGroup menu = (ViewGroup) overview.findViewById(R.id.llTeamMenu);
		for (int row = 0; row < menu.getChildCount(); row++) {
			ViewGroup items = (ViewGroup) menu.getChildAt(row);
			for (int i = 0; i < items.getChildCount(); i++) {
				if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
					return (TextView) items.getChildAt(i);
				}
			}
		}
		return null;
	}

	private View open(View overview, String title, String tag) throws Exception {
		menuItem(overview, title).performClick();
		settle();
		return fragment(tag).getView();
	}

	private String title(View page) {
		return ((TextView) page.findViewById(R.id.tvTeamName)).getText().toString();
	}

	private WebView lastWebView(View page) {
		// Content pages put their WebView as the last child of the parent of the title view.
		ViewGroup root = (ViewGroup) page.findViewById(R.id.tvTeamName).getParent();
		return (WebView) root.getChildAt(root.getChildCount() - 1);
	}

	@Test
	public void listsFavoritesFirstAndFiltersByName() throws Exception {
		// Team 103 is made a favourite before the page opens, so it is listed first.
		app.addFavoriteTeamId(103);
		openTeams();
		assertEquals(3, teams().getCount());
		assertEquals("Veteranen", teamName(0));
		assertEquals("Rood 1", teamName(1));
		View first = teams().getView(0, null, list);
		View second = teams().getView(1, null, list);
		// The bottom border is expected on the favourite row and not on the row after it.
		assertEquals(View.VISIBLE, first.findViewById(R.id.ivBorderBottom).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.ivBorderBottom).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.text).getVisibility());
		assertEquals("Eerste elftal", ((TextView) second.findViewById(R.id.text)).getText().toString());
		// The second row shows a subtitle and an icon, while the first row's subtitle field is
		// hidden.
		assertNotNull(((ImageView) second.findViewById(R.id.icon)).getDrawable());

		EditText search = (EditText) list.getRootView().findViewById(R.id.etSearchTeams);
		assertEquals(View.VISIBLE, ((View) search.getParent()).getVisibility());
		// The filter is expected to ignore case and the trailing space, since "ROOD " still leaves
		// the two Rood teams.
		search.setText("ROOD ");
		assertEquals(2, teams().getCount());
		// Clearing the search text brings back all three teams.
		search.setText("");
		assertEquals(3, teams().getCount());
	}

	@Test
	public void overviewShowsTheTeamAndItsMenu() throws Exception {
		openTeams();
		View overview = openTeam(0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.back_button).getVisibility());
		assertEquals("Rood 1", title(overview));
		assertNotNull(((ImageView) overview.findViewById(R.id.ivTeamPhoto)).getDrawable());
		// The third child of the content container is a WebView.
		assertTrue(((ViewGroup) overview.findViewById(R.id.container2)).getChildAt(2) instanceof WebView);
		for (String item : new String[] { "Spelers", "Programma", "Training", "Beker", "Zaal" }) {
			assertNotNull(item, menuItem(overview, item));
		}
		assertEquals(View.VISIBLE, overview.findViewById(R.id.ivIconTeamMore).getVisibility());
		overview.findViewById(R.id.ivIconTeamMore).performClick();
		// Lets the posted work of the toggle run before the menu's visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, overview.findViewById(R.id.llTeamMenu).getVisibility());
		overview.findViewById(R.id.ivIconTeamMore).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, overview.findViewById(R.id.llTeamMenu).getVisibility());

		// The back button returns to the list and hides itself again.
		main.findViewById(R.id.back_button).performClick();
		settle();
		assertEquals(View.GONE, main.findViewById(R.id.back_button).getVisibility());
		assertTrue(fragment("page-11").isVisible());

		overview = openTeam(2);
		// The overview of the third team shows the empty-list message.
		assertEquals(View.VISIBLE, overview.findViewById(R.id.empty_list_view_message).getVisibility());
	}

	@Test
	public void overviewWithoutCompetitionsShowsItsMenuOnce() throws Exception {
		openTeams();
		View overview = openTeam(1);
		assertNotNull(menuItem(overview, "Programma"));
		assertNotNull(menuItem(overview, "Training"));
		// Pause and resume run the page's resume path again. Exactly one WebView in the container
		// afterwards shows that its content was not added a second time.
		controller.pause().resume();
		awaitResponses();
		ViewGroup content = (ViewGroup) overview.findViewById(R.id.container2);
		int webViews = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			webViews += content.getChildAt(i) instanceof WebView ? 1 : 0;
		}
		assertEquals(1, webViews);
	}

	@Test
	public void favoriteStarAndLongPressFollowAndUnfollow() throws Exception {
		openTeams();
		View overview = openTeam(1);
		overview.findViewById(R.id.ivIconTeamFavorite).performClick();
		// Tapping the star asks for confirmation in a dialog. Its positive button adds team 102.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Toevoegen aan favorieten", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dialog's click work on the main looper before the favourite is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFavoriteTeamId(102));
		// The star now uses the active drawable, identified by the resource it was created from.
		assertEquals(R.drawable.subapp_icon_favorite_active,
				shadowOf(((ImageView) overview.findViewById(R.id.ivIconTeamFavorite)).getDrawable()).getCreatedFromResId());

		main.onBackPressed();
		settle();
		// Back on the list, the new favourite Rood 2 is first.
		assertEquals("Rood 2", teamName(0));

		// the long press acts on the pressed row, below the header
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		// Position 1 is Rood 2, so the long press removes team 102 from the favourites and Rood 1
		// is back on top.
		assertTrue(!app.isFavoriteTeamId(102));
		assertEquals("Rood 1", teamName(0));
	}

	@Test
	public void playersShowTheirHtmlUnderTheTeamName() throws Exception {
		openTeams();
		View players = open(openTeam(0), "Spelers", "team-Rood 1-players");
		assertEquals("Rood 1 - Spelers", title(players));
		// The players' HTML is loaded as data with a base URL, so the test searches that data for
		// the text.
		assertTrue(shadowOf(lastWebView(players)).getLastLoadDataWithBaseURL().data.contains("Jan (keeper)"));
	}

	@Test
	public void programShowsItsTableDetailsAndLocation() throws Exception {
		openTeams();
		View program = open(openTeam(0), "Programma", "team-Rood 1-program");
		assertEquals("Rood 1 - Programma", title(program));
		// The table is the second child of the title's parent. It has a header, two match rows and
		// a hidden detail row for each match.
		TableLayout table = (TableLayout) ((ViewGroup) program.findViewById(R.id.tvTeamName).getParent()).getChildAt(1);
		assertEquals(5, table.getChildCount());
		assertEquals("Wedstrijd", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(1)).getText().toString());
		View detail = table.getChildAt(2), second = table.getChildAt(3);
		assertEquals(View.GONE, detail.getVisibility());
		// Clicking the first match row shows rows 2 and 3 together, and a second click hides both
		// again.
		table.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(View.VISIBLE, second.getVisibility());
		table.getChildAt(1).performClick();
		assertEquals(View.GONE, detail.getVisibility());
		assertEquals(View.GONE, second.getVisibility());

		((ViewGroup) detail).getChildAt(0).performClick();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		awaitResponses();
		// The answer appears as a dialog with the location name as title and the address in the
		// message.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sportpark Noord", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Noorderweg 10, 3000 AA Rotterdam"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent maps = shadowOf(main).getNextStartedActivity();
		// The address is form-encoded into daddr, so spaces become "+" and the comma becomes
		// "%2C".
		assertEquals("http://maps.google.com/maps?daddr=Noorderweg+10%2C+3000+AA+Rotterdam", maps.getDataString());

		main.onBackPressed();
		// Two back presses go from the program to the overview and then to the list.
		main.onBackPressed();
		settle();
		program = open(openTeam(1), "Programma", "team-Rood 2-program");
		// Rood 2's program comes as a URL loaded into the WebView instead of a table.
		assertEquals("http://localhost:8089/web/programma", shadowOf(lastWebView(program)).getLastLoadedUrl());
	}

	@Test
	public void competitionAndTrainingShowTheirContent() throws Exception {
		openTeams();
		View overview = openTeam(0);
		View competition = open(overview, "Beker", "team-Rood 1-competition-Beker");
		assertEquals("Rood 1 - Beker", title(competition));
		TableLayout table = (TableLayout) ((ViewGroup) competition.findViewById(R.id.tvTeamName).getParent()).getChildAt(1);
		assertEquals("Punten", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(2)).getText().toString());
		// The competition table holds three rows: a header row, with points in its third column,
		// and two more.
		assertEquals(3, table.getChildCount());

		// a competition without a name opens too
		main.onBackPressed();
		settle();
		// The competition without a name has an empty menu text, and its tag ends in "null".
		View nameless = open(overview, "", "team-Rood 1-competition-null");
		assertEquals("http://localhost:8089/web/zaal", shadowOf(lastWebView(nameless)).getLastLoadedUrl());

		main.onBackPressed();
		settle();
		View training = open(overview, "Training", "team-Rood 1-training");
		assertEquals("Rood 1 - Training", title(training));
		// The training HTML for Rood 1 is loaded as data and is expected to contain "Dinsdag".
		assertTrue(shadowOf(lastWebView(training)).getLastLoadDataWithBaseURL().data.contains("Dinsdag"));

		main.onBackPressed();
		main.onBackPressed();
		settle();
		training = open(openTeam(1), "Training", "team-Rood 2-training");
		// Rood 2's training comes as a URL instead of HTML.
		assertEquals("http://localhost:8089/web/training", shadowOf(lastWebView(training)).getLastLoadedUrl());
	}
}
