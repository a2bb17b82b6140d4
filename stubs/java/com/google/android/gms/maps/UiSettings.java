// Stand-in for Google Maps: the map's UI switches, only kept.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean compassEnabled = true;
	private boolean rotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}
}
