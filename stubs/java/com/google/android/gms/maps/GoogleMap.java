/*
 * Stand-in for Google Play services maps, which is not served (a map is a renderer and a Google
 * service). It keeps the camera and the markers as state and draws no map.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	/** How far from a marker, in pixels, a tap still hits it. */
	private static final int TOUCH_RADIUS = 48;

	private final View mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMarkerClickListener mOnMarkerClickListener;

	GoogleMap(View view) {
		mView = view;
	}

	public void clear() {
		mMarkers.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public Projection getProjection() {
		return new Projection(mCamera, mView.getWidth(), mView.getHeight());
	}

	public void moveCamera(CameraUpdate update) {
		mHandler.removeCallbacksAndMessages(null);
		applyUpdate(update);
	}

	/** The camera reaches the update's position when the animation's time has passed. */
	public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				applyUpdate(update);
				if (callback != null) {
					callback.onFinish();
				}
			}
		}, durationMs);
	}

	private void applyUpdate(CameraUpdate update) {
		mCamera = new CameraPosition(update.target != null ? update.target : mCamera.target, update.zoom);
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCamera);
		}
	}

	/** A tap on the map: the nearest visible marker within reach hears it. */
	boolean onTap(float x, float y) {
		Marker hit = null;
		double best = TOUCH_RADIUS;
		for (Marker marker : mMarkers) {
			Point p = getProjection().toScreenLocation(marker.getPosition());
			double distance = Math.hypot(p.x - x, p.y - y);
			if (marker.isVisible() && distance <= best) {
				hit = marker;
				best = distance;
			}
		}
		return hit != null && mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(hit);
	}
}
