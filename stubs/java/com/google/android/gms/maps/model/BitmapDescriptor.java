// Stand-in for Google Maps: a marker image, kept as its resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** Not in the real API: the resource id, for tests. */
	public int getResourceId() {
		return resourceId;
	}
}
