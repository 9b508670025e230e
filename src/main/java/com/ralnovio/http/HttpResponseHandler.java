package com.ralnovio.http;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Hears the answers of the requests that HttpRequestServiceHelper sends.
 */
public interface HttpResponseHandler {

	void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent);

	void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent);
}
