// Stand-in for Google Maps: keeps markers, polylines, padding, map type, listeners and camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	/** Width of the world at zoom 0, in pixels (256-pixel tiles). */
	private static final double TILE = 256;

	/** The SupportMapFragment's view: its size is the map's size. */
	View view;
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final ArrayList<Polyline> polylines = new ArrayList<Polyline>();
	private int nextMarkerId = 0;
	private int paddingLeft, paddingTop, paddingRight, paddingBottom;
	private int mapType = MAP_TYPE_NORMAL;
	private final UiSettings uiSettings = new UiSettings();
	private boolean myLocationEnabled = false;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);

	GoogleMap() {
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/** Never called: the camera moves at once. */
	public interface CancelableCallback {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The device's last known GPS location while my-location is enabled, else null. */
	public Location getMyLocation() {
		if (!myLocationEnabled) {
			return null;
		}
		LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/** Taps the map at point, as a user would. */
	public void clickMap(LatLng point) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	/** Taps the marker, as a user would; returns what the listener returns. */
	public boolean clickMarker(Marker marker) {
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}

	public void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	/** Not in the real API: the markers and polylines on the map, and its padding, for tests. */
	public ArrayList<Marker> getMarkers() {
		return markers;
	}

	public ArrayList<Polyline> getPolylines() {
		return polylines;
	}

	public int[] getPadding() {
		return new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom};
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void animateCamera(CameraUpdate update) {
		LatLng target = update.target;
		float zoom = update.zoom;
		if (update.bounds != null) {
			// Fit the bounds in the view less the map's padding and the update's padding.
			double west = x(update.bounds.southwest.longitude);
			double east = x(update.bounds.northeast.longitude);
			double north = y(update.bounds.northeast.latitude);
			double south = y(update.bounds.southwest.latitude);
			double scale = Math.min((width() - 2 * update.padding) / (east - west), (height() - 2 * update.padding) / (south - north));
			zoom = (float) (Math.log(scale) / Math.log(2));
			target = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
		} else if (Float.isNaN(zoom)) {
			zoom = cameraPosition.zoom;
		}
		cameraPosition = CameraPosition.fromLatLngZoom(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	/** The duration is ignored and the callback, null here, is not called. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		animateCamera(update);
	}

	/** The region the camera shows in the view less the padding, at the camera's zoom. */
	public Projection getProjection() {
		double scale = Math.pow(2, cameraPosition.zoom);
		double centreX = x(cameraPosition.target.longitude) * scale;
		double centreY = y(cameraPosition.target.latitude) * scale;
		double halfWidth = width() / 2.0;
		double halfHeight = height() / 2.0;
		LatLng southwest = new LatLng(latitude((centreY + halfHeight) / scale), longitude((centreX - halfWidth) / scale));
		LatLng northeast = new LatLng(latitude((centreY - halfHeight) / scale), longitude((centreX + halfWidth) / scale));
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	/** The view's width less the padding; the display's if the view is not laid out. */
	private int width() {
		int width = view.getWidth();
		if (width == 0) {
			width = metrics().widthPixels;
		}
		return width - paddingLeft - paddingRight;
	}

	private int height() {
		int height = view.getHeight();
		if (height == 0) {
			height = metrics().heightPixels;
		}
		return height - paddingTop - paddingBottom;
	}

	private DisplayMetrics metrics() {
		return view.getResources().getDisplayMetrics();
	}

	/** Web Mercator, in pixels at zoom 0. */
	private static double x(double longitude) {
		return (longitude + 180) / 360 * TILE;
	}

	private static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE;
	}

	private static double longitude(double x) {
		return x / TILE * 360 - 180;
	}

	private static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / TILE))));
	}
}
