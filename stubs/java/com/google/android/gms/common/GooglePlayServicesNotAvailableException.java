/*
 * Stand-in for Google Play services maps, which is not served (a map is a renderer and a Google
 * service). It keeps the camera and the markers as state and draws no map.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;
}
