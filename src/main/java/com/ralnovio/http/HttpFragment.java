/*
 * Wraps the page's own view in a frame with a centred spinner and sends its request through
 * HttpRequestServiceHelper with its page id, subapp code and request action. These come from the
 * arguments Main sets ("pageId", "code", "fragmentTag"); pageId is read in onCreate. While
 * resumed, it registers a handler that passes only its own answers to the public success and error
 * methods, which subclasses extend and call through super.
 */
package com.ralnovio.http;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnovio.pages.RalnovioPage;

import fresh.mavie.R;

import org.json.JSONObject;

/**
 * A page that loads its content from the server. It hears the answers to its own requests: those
 * for its page id or, where the page id is 0, those with its request action.
 */
public abstract class HttpFragment extends RalnovioPage implements HttpResponseHandler {

	/**
	 * Stays 0 when there are no arguments, which makes matching go by request action; setPageId
	 * can change it.
	 */
	private int mPageId;
	/**
	 * On by default; when off, startSpinner does nothing but removeSpinner still hides it.
	 */
	private boolean mHasSpinner = true;
	private View mSpinner;

	protected abstract String getRequestAction();

	protected abstract int getErrorMessageId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mPageId = getArguments().getInt("pageId");
		}
	}

	public int getPageId() {
		return mPageId;
	}

	public void setPageId(int pageId) {
		mPageId = pageId;
	}

	public String getSubAppCode() {
		// Reads the arguments without a null check, unlike onCreate.
		return getArguments().getString("code");
	}

	public String getFragmentTag() {
		return getArguments().getString("fragmentTag");
	}

	public void setHasSpinner(boolean hasSpinner) {
		mHasSpinner = hasSpinner;
	}

	/**
	 * The page's layout is child 0 of the returned view, the spinner lies over it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity());
		// The page's own view is inflated with the frame as its parent.
		frame.addView(super.onCreateView(inflater, frame, savedInstanceState));
		mSpinner = new ProgressBar(getActivity());
		// Starts hidden; subclasses show it from loadData or on resume.
		mSpinner.setVisibility(View.GONE);
		frame.addView(mSpinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return frame;
	}

	public void startSpinner() {
		// mSpinner is null until onCreateView has run, so calls before that do nothing.
		if (mHasSpinner && mSpinner != null) {
			mSpinner.setVisibility(View.VISIBLE);
		}
	}

	public void removeSpinner() {
		if (mSpinner != null) {
			mSpinner.setVisibility(View.GONE);
		}
	}

	protected void loadData() {
		startSpinner();
		performHttpRequest();
	}

	protected void performHttpRequest() {
		// The request carries this page id in its "pageid" extra, which isMine compares when the
		// answer comes back.
		HttpRequestServiceHelper.getByRequestAction(getRalnovioApp(), getSubAppCode(), getPageId(), getRequestAction());
	}

	private final HttpResponseHandler mHandler = new HttpResponseHandler() {
		private boolean isMine(String requestAction, Intent intent) {
			// Page 12 accepts any answer whose request carried pageid 12, whatever its action.
			// Page 0 accepts by action alone.
			return getPageId() > 0 ? intent.getIntExtra("pageid", 0) == getPageId() : requestAction.equals(getRequestAction());
		}

		@Override
		public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
			if (isMine(requestAction, intent)) {
				HttpFragment.this.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			}
		}

		@Override
		public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
			if (isMine(requestAction, intent)) {
				HttpFragment.this.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registered alongside the activity's own handler, so one answer can reach both the
		// activity and this page.
		HttpRequestServiceHelper.addHandler(mHandler);
	}

	@Override
	public void onPause() {
		HttpRequestServiceHelper.removeHandler(mHandler);
		super.onPause();
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		removeSpinner();
	}

	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		removeSpinner();
		// Status 0 means no answer from the server and gets the no-connection text; other failures
		// use the subclass's message.
		Toast.makeText(getActivity(), statusCode == 0 ? R.string.no_connection_message : getErrorMessageId(),
				Toast.LENGTH_LONG).show();
	}
}
