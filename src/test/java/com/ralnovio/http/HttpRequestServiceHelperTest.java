/*
 * Checks how HttpRequestServiceHelper reports the outcome of a request to its registered handlers.
 * Before each test a handler is registered that records every callback, and each test then starts
 * a request, waits through the Harness for the answer, and checks the first recorded entry. A
 * success is recorded with status 200. An error keeps the server's status, or 0 when the stub
 * ContentServer has been stopped and no connection is made.
 */
package com.ralnovio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralnovio.Harness;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestServiceHelperTest extends Harness {

	/**
	 * Each entry is {action, status, body, json, intent}. The success callback gets no status, so
	 * 200 is stored in its place and index 1 can be compared the same way for both paths.
	 */
	private final ArrayList<Object[]> answers = new ArrayList<Object[]>();

	@Before
	public void listen() {
		HttpRequestServiceHelper.addHandler(new HttpResponseHandler() {
			public void onHttpResponseSuccess(String action, String body, JSONObject json, Intent intent) {
				answers.add(new Object[] { action, 200, body, json, intent });
			}

			public void onHttpResponseError(String action, int status, String body, JSONObject json, Intent intent) {
				answers.add(new Object[] { action, status, body, json, intent });
			}
		});
	}

	@Test
	public void successCarriesTheRequestAndIsOutOnlyUntilAnswered() throws Exception {
		HttpRequestServiceHelper.getTweetsByUsername(app, "vvrood", 12, "vvrood");
		// The request counts as pending as soon as the call returns and before awaitResponses lets
		// it finish. Its page id, 12, is tracked and 13 is not.
		assertTrue(HttpRequestServiceHelper.isRequestingAction(app, "ACTION_GET_TWEETS"));
		assertTrue(HttpRequestServiceHelper.isRequestingForPageId(app, 12));
		assertFalse(HttpRequestServiceHelper.isRequestingForPageId(app, 13));
		awaitResponses();
		// Once the answer has arrived, neither the action nor the page id is reported as pending
		// any more.
		assertFalse(HttpRequestServiceHelper.isRequestingAction(app, "ACTION_GET_TWEETS"));
		assertFalse(HttpRequestServiceHelper.isRequestingForPageId(app, 12));

		Object[] answer = answers.get(0);
		assertEquals("ACTION_GET_TWEETS", answer[0]);
		assertEquals(200, answer[1]);
		assertTrue(((String) answer[2]).startsWith("["));
		assertNull(answer[3]); // an array is no JSONObject
		assertEquals("vvrood", ((Intent) answer[4]).getStringExtra("username"));
	}

	@Test
	public void nonSuccessStatusIsAnErrorWithTheBody() throws Exception {
		HttpRequestServiceHelper.logintoSubapp(app, "onbekend", false, 0);
		awaitResponses();
		assertEquals(404, answers.get(0)[1]);
		assertEquals("Onbekende code: onbekend", answers.get(0)[2]);
		// A failed login leaves the app without a sub app.
		assertNull(app.getSubApp());
	}

	@Test
	public void noServerGivesStatusZero() throws Exception {
		// With the server stopped the connection itself fails, and the error callback is expected
		// to report status 0 with the original intent's extras.
		ContentServer.stop();
		HttpRequestServiceHelper.searchSubApps(app, "rood");
		awaitResponses();
		assertEquals(0, answers.get(0)[1]);
		assertEquals("rood", ((Intent) answers.get(0)[4]).getStringExtra("searchstring"));
	}
}
