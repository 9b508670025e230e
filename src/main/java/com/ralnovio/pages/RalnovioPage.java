/*
 * Gives every page subclass a fragment view inflated from the layout id it returns, and a cast
 * shortcut to the app's RalnovioApplication.
 */
package com.ralnovio.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnovio.RalnovioApplication;

/**
 * A page of a subapp, showing the layout that getLayoutId() names.
 */
public abstract class RalnovioPage extends Fragment {

	protected abstract int getLayoutId();

	public RalnovioApplication getRalnovioApp() {
		// Works only while the fragment is attached, since getActivity() is null otherwise.
		return (RalnovioApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(), container, false);
	}
}
