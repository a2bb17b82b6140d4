// Stand-in for Google Maps: what addPolyline builds a Polyline from.
package com.google.android.gms.maps.model;

import java.util.ArrayList;

public final class PolylineOptions {
	final ArrayList<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10f;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}
}
