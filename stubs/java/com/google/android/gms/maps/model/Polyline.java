// Stand-in for Google Maps: a line on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final PolylineOptions options;
	private final List<Polyline> polylines;

	/** Made by GoogleMap.addPolyline; polylines is the map's list, which remove takes it off. */
	public Polyline(PolylineOptions options, List<Polyline> polylines) {
		this.options = options;
		this.polylines = polylines;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public void remove() {
		polylines.remove(this);
	}
}
