package com.ralnovio.pages;

import com.ralnovio.http.HttpWebViewFragment;

import fresh.mavie.R;

/**
 * A page that shows the web page whose url the server gives.
 */
public class WebPage extends HttpWebViewFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.webpage;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_WEBPAGE_URL";
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.webpage_get_error;
	}
}
