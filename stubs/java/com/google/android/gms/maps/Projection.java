/*
 * Stand-in for Google Play services maps, which is not served (a map is a renderer and a Google
 * service). It keeps the camera and the markers as state and draws no map.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Projects between coordinates and screen points by a linear rule: the camera's target lies in
 * the middle of the view, and a degree is 256 * 2^zoom / 360 pixels.
 */
public final class Projection {
	private final CameraPosition mCamera;
	private final int mWidth, mHeight;

	Projection(CameraPosition camera, int width, int height) {
		mCamera = camera;
		mWidth = width;
		mHeight = height;
	}

	private double pixelsPerDegree() {
		return 256 * Math.pow(2, mCamera.zoom) / 360;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point(
				(int) Math.round(mWidth / 2.0 + (location.longitude - mCamera.target.longitude) * pixelsPerDegree()),
				(int) Math.round(mHeight / 2.0 - (location.latitude - mCamera.target.latitude) * pixelsPerDegree()));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(mCamera.target.latitude - (point.y - mHeight / 2.0) / pixelsPerDegree(),
				mCamera.target.longitude + (point.x - mWidth / 2.0) / pixelsPerDegree());
	}
}
