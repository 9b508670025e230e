/*
 * Tests the Twitter page, the second tab of Main. It covers a club whose tweets load ("vvrood"),
 * one whose request fails ("hcblauw"), and recovery after the stub server was down. openTwitter
 * logs in, stops the server if asked, sets up Main, waits, clicks the tab, commits the fragment,
 * and waits again. page() then finds the fragment through the id of the second entry in the sub
 * app's "pages" array.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.Harness;
import com.ralnovio.Main;
import com.ralnovio.models.Tweet;

import fresh.mavie.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends Harness {

	/**
	 * Replaced on each openTwitter call, so later calls act on the newest activity.
	 */
	private ActivityController<Main> controller;

	private void openTwitter(String code, boolean serverListens) throws Exception {
		login(code);
		if (!serverListens) {
			ContentServer.stop();
		}
		controller = Robolectric.buildActivity(Main.class).setup();
		awaitResponses();
		((ViewGroup) controller.get().findViewById(R.id.tabs)).getChildAt(1).performClick();
		controller.get().getSupportFragmentManager().executePendingTransactions();
		awaitResponses();
	}

	private Twitter page() {
		// Index 1 of "pages" is the second page, which matches tab index 1 clicked in openTwitter.
		String page = "page-" + app.getSubApp().optJSONArray("pages").optJSONObject(1).optInt("id");
		return (Twitter) controller.get().getSupportFragmentManager().findFragmentByTag(page);
	}

	private ListView tweets() {
		return (ListView) page().getView().findViewById(R.id.mlist);
	}

	@Test
	public void listsTheUsersTweetsWithLinksAndRetweetsOriginal() throws Exception {
		openTwitter("vvrood", true);
		ListView list = tweets();
		assertEquals(2, list.getAdapter().getCount());
		Tweet tweet = (Tweet) list.getAdapter().getItem(0);
		// The thumbnail URL points at the stub server.
		assertEquals("http://localhost:8089/img/avatar_normal.png", tweet.getThumbnail());
		View row = list.getAdapter().getView(0, null, list);
		Spanned text = (Spanned) ((TextView) row.findViewById(R.id.text)).getText();
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		// A URL in the tweet text is turned into a link.
		assertEquals("https://vvrood.example/kaarten", links[0].getURL());

		Tweet retweet = (Tweet) list.getAdapter().getItem(1);
		// For a retweet, the message and thumbnail expected are those of the original tweet.
		assertEquals("Nieuwe speelschema's online", retweet.getMessage());
		assertEquals("http://localhost:8089/img/logo_blue.png", retweet.getThumbnail());
	}

	@Test
	public void failedRequestShowsTheErrorAndResumeLoadsAgain() throws Exception {
		openTwitter("hcblauw", true);
		assertEquals(controller.get().getString(R.string.twitter_get_error), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A success answer carrying an empty object is expected to show the same error toast.
		page().onHttpResponseSuccess("ACTION_GET_TWITTER_USERNAME", "{}", new JSONObject(), new Intent());
		assertEquals(controller.get().getString(R.string.twitter_get_error), ShadowToast.getTextOfLatestToast());

		// The first activity is paused before a second one is built for the next login.
		controller.pause();
		openTwitter("vvrood", false);
		assertEquals(controller.get().getString(R.string.no_connection_message), ShadowToast.getTextOfLatestToast());
		// With the server stopped, the list stays empty and the no-connection toast shows.
		assertEquals(0, tweets().getAdapter().getCount());

		// Restarts the server on the same port, so a resume can load the tweets again.
		ContentServer.start(ContentServer.PORT);
		controller.pause().resume();
		awaitResponses();
		assertEquals(2, tweets().getAdapter().getCount());
	}
}
