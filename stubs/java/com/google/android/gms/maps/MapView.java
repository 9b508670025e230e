/*
 * Stand-in for Google Play services maps, which is not served (a map is a renderer and a Google
 * service). It keeps the camera and the markers as state and draws no map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap mMap = new GoogleMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoogleMap getMap() {
		return mMap;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			return mMap.onTap(event.getX(), event.getY());
		}
		return true;
	}
}
