// Stand-in for Google Play services' GoogleMap: keeps the camera and the markers in memory and
// draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	private final List<Marker> markers = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f, 0f);
	private OnCameraMoveListener onCameraMoveListener;
	private boolean myLocationEnabled;

	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		onCameraMoveListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = new CameraPosition(update.target, update.zoom, cameraPosition.bearing);
		if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public CameraPosition getCameraPosition() {return cameraPosition;}
	public UiSettings getUiSettings() {return uiSettings;}
	public boolean isMyLocationEnabled() {return myLocationEnabled;}
	/**
	 * This only stores the flag: nothing is drawn and no permission is checked, whereas the real
	 * map throws SecurityException without location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {myLocationEnabled = enabled;}
}
