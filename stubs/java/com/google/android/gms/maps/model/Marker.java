/*
 * Stand-in for Google Play services maps, which is not served (a map is a renderer and a Google
 * service). It keeps the camera and the markers as state and draws no map.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng mPosition;
	private final String mTitle;
	private boolean mVisible;

	public Marker(MarkerOptions options) {
		mPosition = options.position;
		mTitle = options.title;
		mVisible = options.visible;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}
}
