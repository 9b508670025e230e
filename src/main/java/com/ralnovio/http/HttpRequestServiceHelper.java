/*
 * Each request method packs its parameters into a Bundle and calls sendRequest. sendRequest turns
 * the action, "pageid" and every extra into query parameters of a URL, records the request as
 * pending and runs a RequestTask on the thread pool. The task reads the body in the background.
 * Then, in onPostExecute, it drops the request from the pending list, stores a successful login in
 * RalnovioApplication and calls each handler.
 */
package com.ralnovio.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ralnovio.RalnovioApplication;

import fresh.mavie.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends the app's requests to the content server off the main thread and hands each answer, on
 * the main thread, to the handlers that are registered at that moment. The server's address is
 * the string resource server_url.
 */
public class HttpRequestServiceHelper {

	/**
	 * Requests sent but not yet answered; the isRequesting checks scan this list. Removal matches
	 * by identity, since Intent does not override equals.
	 */
	private static final ArrayList<Intent> sPendingRequests = new ArrayList<Intent>();
	/**
	 * Kept in registration order; addHandler never lists the same handler twice.
	 */
	private static final ArrayList<HttpResponseHandler> sHandlers = new ArrayList<HttpResponseHandler>();

	public static void addHandler(HttpResponseHandler handler) {
		if (!sHandlers.contains(handler)) {
			sHandlers.add(handler);
		}
	}

	public static void removeHandler(HttpResponseHandler handler) {
		sHandlers.remove(handler);
	}

	public static void logintoSubapp(Context context, String code, boolean silent, int pushMessageId) {
		Bundle extras = new Bundle();
		extras.putString("code", code);
		extras.putBoolean("silent", silent);
		extras.putInt("pushmessageid", pushMessageId);
		// Page id 0 marks a request that belongs to no page; a page with id 0 matches answers by
		// action instead.
		sendRequest(context, "ACTION_LOGINTO_SUBAPP", 0, extras);
	}

	public static void searchSubApps(Context context, String searchstring) {
		Bundle extras = new Bundle();
		extras.putString("searchstring", searchstring);
		sendRequest(context, "ACTION_SEARCH_SUBAPPS", 0, extras);
	}

	public static void checkSubAppCode(Context context, String currentCode, String enteredCode) {
		Bundle extras = new Bundle();
		extras.putString("currentcode", currentCode);
		extras.putString("code", enteredCode);
		sendRequest(context, "ACTION_CHECK_CODE", 0, extras);
	}

	public static void getByRequestAction(Context context, String code, int pageId, String action) {
		Bundle extras = new Bundle();
		extras.putString("code", code);
		sendRequest(context, action, pageId, extras);
	}

	public static void getTweetsByUsername(Context context, String code, int pageId, String username) {
		Bundle extras = new Bundle();
		extras.putString("code", code);
		extras.putString("username", username);
		sendRequest(context, "ACTION_GET_TWEETS", pageId, extras);
	}

	public static void getTeamInfo(Context context, String code, int pageId, int teamId) {
		Bundle extras = new Bundle();
		extras.putString("code", code);
		extras.putInt("teamid", teamId);
		sendRequest(context, "ACTION_GET_TEAM_INFO", pageId, extras);
	}

	public static void getLatLonByAddress(Context context, String code, int pageId, String street, String city) {
		Bundle extras = new Bundle();
		extras.putString("code", code);
		extras.putString("street", street);
		extras.putString("city", city);
		sendRequest(context, "ACTION_GET_LATLON", pageId, extras);
	}

	public static void getTeamsMatchLocationCoordinates(Context context, String code, int pageId, String location, String locationId) {
		Bundle extras = new Bundle();
		extras.putString("code", code);
		extras.putString("location", location);
		extras.putString("locationid", locationId);
		sendRequest(context, "ACTION_GET_TEAMS_MATCH_LOCATION", pageId, extras);
	}

	/**
	 * True while a request with this action has not answered.
	 */
	public static boolean isRequestingAction(Context context, String action) {
		for (Intent request : sPendingRequests) {
			if (action.equals(request.getAction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True while a request for this page has not answered.
	 */
	public static boolean isRequestingForPageId(Context context, int pageId) {
		for (Intent request : sPendingRequests) {
			// Page 0 matches too: login, search and code-check requests all carry pageid 0, so
			// asking about page 0 gives true while any of them is pending.
			if (request.getIntExtra("pageid", 0) == pageId) {
				return true;
			}
		}
		return false;
	}

	private static void sendRequest(Context context, String action, int pageId, Bundle extras) {
		Intent request = new Intent(action);
		request.putExtras(extras);
		// "pageid" is put after the extras, so it overrides any "pageid" a caller's bundle held.
		request.putExtra("pageid", pageId);
		sPendingRequests.add(request);

		Uri.Builder uri = Uri.parse(context.getString(R.string.server_url)).buildUpon()
				.appendQueryParameter("action", action);
		// Every extra, "pageid" included, becomes a query parameter in its string form. A
		// non-silent login for code abc sends action=ACTION_LOGINTO_SUBAPP plus code=abc,
		// silent=false, pushmessageid=0 and pageid=0, in Bundle key order.
		for (String key : request.getExtras().keySet()) {
			uri.appendQueryParameter(key, String.valueOf(request.getExtras().get(key)));
		}
		new RequestTask((RalnovioApplication) context.getApplicationContext(), request)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri.build().toString());
	}

	private static class RequestTask extends AsyncTask<String, Void, Void> {
		private final RalnovioApplication mApp;
		private final Intent mRequest;
		/**
		 * Stays 0 when the connection throws, which the handlers read as no connection.
		 */
		private int mStatusCode;
		/**
		 * Empty when nothing was read, so the JSON parse below fails and mJsonResponse becomes
		 * null.
		 */
		private String mResponse = "";
		private JSONObject mJsonResponse;

		RequestTask(RalnovioApplication app, Intent request) {
			mApp = app;
			mRequest = request;
		}

		@Override
		protected Void doInBackground(String... url) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url[0]).openConnection();
				mStatusCode = connection.getResponseCode();
				// For status 400 and above the body is in the error stream, which can be null; the
				// loop below checks for that.
				InputStream in = mStatusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// A null stream starts the loop at -1, so nothing is read.
				for (int n = in == null ? -1 : in.read(buffer); n > 0; n = in.read(buffer)) {
					body.write(buffer, 0, n);
				}
				mResponse = body.toString("UTF-8");
				connection.disconnect();
			} catch (Exception e) {
				// No answer from the server: status 0 means no connection
				mStatusCode = 0;
			}
			try {
				mJsonResponse = new JSONObject(mResponse);
			} catch (Exception e) {
				mJsonResponse = null;
			}
			// The logo is downloaded here, on the background thread, before any handler hears of
			// the login.
			if (isSuccessfulLogin() && mJsonResponse.has("logo")) {
				mApp.storeLogo(mJsonResponse.optString("code"), mJsonResponse.optString("logo"));
			}
			return null;
		}

		private boolean isSuccess() {
			return mStatusCode >= 200 && mStatusCode < 300;
		}

		private boolean isSuccessfulLogin() {
			// Needs a 2xx answer to a login request whose body parsed as JSON.
			return isSuccess() && mRequest.getAction().equals("ACTION_LOGINTO_SUBAPP") && mJsonResponse != null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Removed before the handlers run, so a handler that checks isRequestingForPageId
			// already sees this request as done.
			sPendingRequests.remove(mRequest);
			if (isSuccessfulLogin()) {
				// Stored before the handlers run, so Main's showSubApp reads the new subapp.
				mApp.setSubApp(mJsonResponse);
			}
			// The list is copied because a handler may register or unregister handlers while it is
			// being called.
			for (HttpResponseHandler handler : new ArrayList<HttpResponseHandler>(sHandlers)) {
				if (isSuccess()) {
					// A successful answer can still pass a null JSON object when its body is not
					// JSON.
					handler.onHttpResponseSuccess(mRequest.getAction(), mResponse, mJsonResponse, mRequest);
				} else {
					handler.onHttpResponseError(mRequest.getAction(), mStatusCode, mResponse, mJsonResponse, mRequest);
				}
			}
		}
	}
}
