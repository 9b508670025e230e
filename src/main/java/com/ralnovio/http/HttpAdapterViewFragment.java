/*
 * Adds a list to HttpFragment's spinner frame. The subclass supplies the adapter, the items behind
 * it and how a JSON answer becomes items. On resume it shows the spinner while a request for this
 * page is still pending, loads when the list is empty, and otherwise only hides the spinner, so
 * loaded items are kept when the page returns.
 */
package com.ralnovio.http;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A page whose content is a list (R.id.mlist) filled from the server's answer.
 */
public abstract class HttpAdapterViewFragment extends HttpFragment {

	private AdapterView<?> mAdapterView;
	/**
	 * Takes effect only if set before onCreateView runs.
	 */
	private boolean mHeaderFooterHack = false;

	protected abstract ArrayAdapter<?> getAdapter();

	protected abstract ArrayList<?> getItems();

	protected abstract void addItems(JSONObject jsonItems);

	public AdapterView<?> getAdapterView() {
		return mAdapterView;
	}

	/**
	 * Adds an empty header and footer row to the list.
	 */
	public void setHeaderFooterHack(boolean headerFooterHack) {
		mHeaderFooterHack = headerFooterHack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mAdapterView = (AdapterView<?>) view.findViewById(R.id.mlist);
		if (mHeaderFooterHack) {
			((ListView) mAdapterView).addHeaderView(new LinearLayout(getActivity()), null, false);
			((ListView) mAdapterView).addFooterView(new LinearLayout(getActivity()), null, false);
		}
		((ListView) mAdapterView).setAdapter(getAdapter());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
			startSpinner();
		} else if (getItems().isEmpty()) {
			loadData();
		} else {
			removeSpinner();
		}
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// The old items are cleared even when the answer did not parse as JSON, which leaves the
		// list empty.
		getItems().clear();
		if (jsonResponse != null) {
			addItems(jsonResponse);
		}
		getAdapter().notifyDataSetChanged();
		// super hides the spinner after the list has been refreshed.
		super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
	}
}
