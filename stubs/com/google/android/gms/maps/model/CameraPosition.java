// Stand-in for Google Play services' CameraPosition: where the camera looks from.
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float bearing;

	/**
	 * There is no tilt here, unlike the real constructor, which takes target, zoom, tilt and
	 * bearing.
	 */
	public CameraPosition(LatLng target, float zoom, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = bearing;
	}
}
