/*
 * Shows a detail page headed "team name - title" with HTML content, both taken from the fragment's
 * arguments. The content is wrapped in a page that colours all text with the app's regular colour
 * and shown in a WebView, where tapped links open in another app. The view is built once and
 * cached in mRootView.
 */
package com.ralnovio.pages;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;

import fresh.mavie.R;

public class TeamPlayers extends RalnovioPage {

	/**
	 * Cached so the header and WebView are built once and returned again on later onCreateView
	 * calls.
	 */
	View mRootView;
	private String mTeamName,title,content;
	private Context context;

	@Override
	protected int getLayoutId() {
		return R.layout.team_players;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Without arguments all three strings are empty.
		mTeamName = getArguments() != null ? getArguments().getString("teamName") : "";
		title = getArguments() != null ? getArguments().getString("title") : "";
		content = getArguments() != null ? getArguments().getString("content") : "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mRootView == null) {
			mRootView = super.onCreateView(inflater, container, savedInstanceState);
			TextView tv = (TextView) mRootView.findViewById(R.id.tvTeamName);
			// The header combines the team name and the page title.
			tv.setText(mTeamName + " - "+title);
			WebView wv = new WebView(context);
			LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			wv.clearView();
			wv.setLayoutParams(itemImageParams);
			wv.setVerticalScrollBarEnabled(false);
			wv.setHorizontalScrollBarEnabled(false);
			wv.setBackgroundColor(Color.TRANSPARENT);
			// As in TeamOverview, the first three characters of the colour string are dropped and
			// the rest follows the '#'.
			String htmlcolor = ((RalnovioApplication)context.getApplicationContext()).getColorHtml("regular_text_colorhtml").substring(3);
			String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/><style type='text/css'>* {color: #"+htmlcolor+";}</style></head><body>"+content+"</body></html>";
			wv.loadDataWithBaseURL("http://baseurl.baseurl.net", html, "text/html", "utf-8","");
			((ViewGroup)mRootView).addView(wv);
			WebViewClient webClient = new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
					handler.cancel();
				} // refuse content with an invalid certificate
		
				// Links are handed to any app that can view them; returning true keeps them out of
				// this WebView, and with no such app nothing happens beyond the printed trace.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace(); // no app handles this link
					}
					return true;
				}
		
			};
			wv.setWebViewClient(webClient);

		}
		// Returns the cached view on every call, including after the first.
		return mRootView;
	}
}
