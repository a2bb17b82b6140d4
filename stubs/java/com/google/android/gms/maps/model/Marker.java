// Stand-in for Google Maps: a marker on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final String id;
	private final List<Marker> markers;
	private final String title;
	private LatLng position;
	private BitmapDescriptor icon;
	private float anchorU;
	private float anchorV;
	private boolean visible = true;

	/** Made by GoogleMap.addMarker; markers is the map's list, which remove takes it off. */
	public Marker(String id, MarkerOptions options, List<Marker> markers) {
		this.id = id;
		this.markers = markers;
		title = options.title;
		position = options.position;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	/** Unique on its map. */
	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
	}

	public boolean isVisible() {
		return visible;
	}

	/** Not in the real API: the icon, for tests. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		markers.remove(this);
	}
}
