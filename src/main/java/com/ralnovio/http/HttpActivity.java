/*
 * Passes request answers to the subclass's two abstract callbacks only while the activity is
 * resumed. It registers a handler with HttpRequestServiceHelper in onResume and removes it in
 * onPause, so answers that arrive while it is paused never reach it.
 */
package com.ralnovio.http;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

/**
 * An activity that, while it is in front, hears the answers to the app's requests.
 */
public abstract class HttpActivity extends FragmentActivity {

	/**
	 * One final handler object is used, so the same instance is both added and removed; addHandler
	 * ignores it if it is already registered.
	 */
	private final HttpResponseHandler mHandler = new HttpResponseHandler() {
		@Override
		public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
			HttpActivity.this.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
		}

		@Override
		public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
			HttpActivity.this.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		HttpRequestServiceHelper.addHandler(mHandler);
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, so no answer is handled once pausing has begun.
		HttpRequestServiceHelper.removeHandler(mHandler);
		super.onPause();
	}

	protected abstract void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent);

	protected abstract void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent);
}
