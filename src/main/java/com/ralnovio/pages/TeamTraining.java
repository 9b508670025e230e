/*
 * Reads trainingType once in onCreate: for "url" the parent gets empty content, and the url in
 * trainingContent is loaded into the root's last child, a WebView, only on the first view build;
 * otherwise trainingContent itself is passed on as the parent's content.
 */
package com.ralnovio.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A team's training: its HTML shown the way TeamPlayers shows the players, or the page at its
 * url.
 */
public class TeamTraining extends TeamPlayers {

	private boolean mIsUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mIsUrl = "url".equals(getArguments().getString("trainingType"));
		getArguments().putString("content", mIsUrl ? "" : getArguments().getString("trainingContent"));
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean firstTime = mRootView == null;
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (firstTime && mIsUrl) {
			ViewGroup root = (ViewGroup) mRootView;
			((WebView) root.getChildAt(root.getChildCount() - 1)).loadUrl(getArguments().getString("trainingContent"));
		}
		return view;
	}
}
