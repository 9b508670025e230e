/*
 * Stand-in for Google Play services maps, which is not served (a map is a renderer and a Google
 * service). It keeps the camera and the markers as state and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a new target (null keeps the current one) and zoom. */
public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
