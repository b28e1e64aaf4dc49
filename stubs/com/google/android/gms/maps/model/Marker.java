// Stand-in for Google Play services' Marker: a marker kept in its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
	/**
	 * Fixed in this stub, whereas Google Play services' Marker can move with setPosition.
	 */
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;
	private final List<Marker> map;
	private float rotation;

	public Marker(MarkerOptions options, List<Marker> map) {
		position = options.position;
		title = options.title;
		icon = options.icon;
		this.map = map;
	}

	public void remove() {
		map.remove(this);
	}

	public LatLng getPosition() {return position;}
	public String getTitle() {return title;}
	public float getRotation() {return rotation;}
	public void setRotation(float rotation) {this.rotation = rotation;}
}
