/*
 * Drives the launched app's map tab through AppHost and checks the live buses it shows. Each bus
 * in the overlay list gets a marker at its position with a heading icon. An empty reply shows a
 * placeholder, GPS off raises a settings prompt, a pause and resume refreshes the buses in place,
 * and tapping a row or a marker offers tracking. The MapTabs helpers read the buses back from the
 * overlay list's adapter and find markers by their "bus:" title, so rows and markers are checked
 * against the same beans. Several tests call MapTabFragment.response by hand with a reply name,
 * then idle the host before asserting.
 */
package uk.tordatra.tmtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.tordatra.tmtravel.MapTabs.buses;
import static uk.tordatra.tmtravel.MapTabs.bus;
import static uk.tordatra.tmtravel.MapTabs.list;
import static uk.tordatra.tmtravel.MapTabs.marker;
import static uk.tordatra.tmtravel.MapTabs.tap;
import static uk.tordatra.tmtravel.MapTabs.titles;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.tordatra.tmtravel.beans.BusDetailsBean;

/** The live buses on the map tab: markers and rows, their refresh, the bus prompt and the overlay. */
@RunWith(RobolectricTestRunner.class)
public class MapBusesTest {

	/**
	 * The first reply after launch must hold at least one bus, and the marker count must equal the
	 * row count.
	 */
	@Test
	public void liveBusesGetHeadingMarkersAndRows() {
		AppHost host = new AppHost();
		host.launch();
		List<BusDetailsBean> buses = buses(host);
		assertFalse(buses.isEmpty());
		assertEquals(buses.size(), MapTabs.map(host).googleMap.getMarkers().size());
		for (BusDetailsBean bus : buses) {
			Marker marker = marker(host, bus.getRegistration());
			assertTrue(MapTabs.at(marker, bus));
			// The icon name floors the bearing to a multiple of five by integer division: for a
			// bearing of "93", 93/5 is 18 and 18*5 is 90, giving "marker_90".
			String icon = "marker_" + Integer.parseInt(bus.getBearing()) / 5 * 5;
			// This compares resource ids, so a drawable missing from the package makes
			// getIdentifier return 0, and the match fails.
			assertEquals(host.app.getResources().getIdentifier(icon, "drawable", host.app.getPackageName()), marker.getIcon().getResourceId());
		}
		// Child 0 is the first laid-out row, and it matches buses.get(0) because the list has not
		// been scrolled since launch.
		View row = ((ListView) host.current.findViewById(R.id.overlayList)).getChildAt(0);
		assertEquals(buses.get(0).getLine() + " to " + buses.get(0).getJourneyDestination(), ((TextView) row.findViewById(R.id.busTabTitle)).getText().toString());
		assertEquals(buses.get(0).getLocation(), ((TextView) row.findViewById(R.id.busTabContent)).getText().toString());
		// Distance is shown as a whole number of miles with an " mi" suffix and no decimals.
		assertTrue(((TextView) row.findViewById(R.id.distanceInMile)).getText().toString().matches("\\d+ mi"));
		assertTrue(host.shows(buses.get(0).getLocation()));
	}

	@Test
	public void noBusesShowsNoBusesActive() {
		AppHost host = new AppHost();
		// The API base is a system property that the app reads, and it is set before launch. The
		// buses then come only from the reply that is supplied by hand below.
		System.setProperty("tmtravel.api.base", "http://127.0.0.1:1");
		host.launch();
		AppHost.server();
		// Until a bus reply is handled, the placeholder row reads the downloading text.
		assertTrue(host.shows("Downloading buses..."));
		// "busLocation" is the reply name for the first load. An empty list here must give the
		// no-buses row and clear all markers.
		MapTabs.map(host).response(new ArrayList<BusDetailsBean>(), "busLocation");
		host.idle();
		assertTrue(host.shows("No buses active"));
		assertTrue(MapTabs.map(host).googleMap.getMarkers().isEmpty());
	}

	@Test
	public void gpsOffAsksToEnableIt() {
		AppHost host = new AppHost();
		// Robolectric's location shadow turns the GPS provider off before launch, so the map tab
		// finds it disabled at start.
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.launch();
		assertTrue(host.shows("Your GPS seems to be disabled, do you want to enable it?"));
		((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		// outsideIntents records intents that leave the app. The positive button must send exactly
		// the location-settings action first.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outsideIntents.get(0).getAction());
	}

	@Test
	public void resumeUpdatesAndMovesTheBusesAndAnotherJourneyEndsTracking() {
		AppHost host = new AppHost();
		host.launch();
		GoogleMap map = MapTabs.map(host).googleMap;
		final List<BusDetailsBean> before = buses(host);
		List<Marker> markers = new ArrayList<Marker>(map.getMarkers());
		// Pausing and resuming makes the map tab fetch again. runUntil waits until the rows no
		// longer contain every bean from before.
		host.controller().pause().resume();
		host.runUntil(() -> !buses(host).containsAll(before));
		List<BusDetailsBean> after = buses(host);
		assertEquals(after.size(), map.getMarkers().size());
		// Every marker object from before is still on the map, so updated buses move their
		// existing markers instead of getting new ones.
		assertTrue(map.getMarkers().containsAll(markers));
		HashSet<String> registrations = new HashSet<String>();
		for (BusDetailsBean bus : after) {
			registrations.add(bus.getRegistration());
			assertTrue(MapTabs.at(marker(host, bus.getRegistration()), bus));
		}
		// Equal sizes mean no registration appears twice after the merge.
		assertEquals(after.size(), registrations.size());

		BusDetailsBean tracked = after.get(0);
		// The marker tap opens the bus prompt, and its left text starts tracking that bus.
		map.clickMarker(marker(host, tracked.getRegistration()));
		host.idle();
		tap(host, R.id.leftCustomInfoWindowText);
		// An update for the tracked registration under a different journey id counts as the
		// tracked journey ending. The age of 0 keeps it inside the freshness window.
		MapTabs.map(host).response(list(bus(tracked.getRegistration(), "ANOTHER-JOURNEY", tracked.getLatitude(), 0)), "busUpdate");
		host.idle();
		assertTrue(host.shows("Bus inactive"));
		assertTrue(host.shows("Ths bus you were tracking is no longer active"));
		assertEquals(null, MapTabs.map(host).trackedBean);
		// Tracking ends, but the bus list keeps its length.
		assertEquals(after.size(), buses(host).size());
	}

	@Test
	public void tappingABusRowOrMarkerPromptsToTrackIt() {
		AppHost host = new AppHost();
		host.launch();
		List<BusDetailsBean> buses = buses(host);
		ListView rows = (ListView) host.current.findViewById(R.id.overlayList);
		// Clicking the second row fills the action bar with "line to destination | location" for
		// that bus.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		host.idle();
		assertEquals(buses.get(1).getLine() + " to " + buses.get(1).getJourneyDestination() + " | " + buses.get(1).getLocation(), titles(host));
		assertTrue(host.shows("Track bus") && host.shows("Track route " + buses.get(1).getLine()));

		// A marker tap gives the same prompt as a row tap, this time for the first bus.
		MapTabs.map(host).googleMap.clickMarker(marker(host, buses.get(0).getRegistration()));
		host.idle();
		assertEquals(buses.get(0).getLine() + " to " + buses.get(0).getJourneyDestination() + " | " + buses.get(0).getLocation(), titles(host));
		assertTrue(host.shows("Track bus") && host.shows("Track route " + buses.get(0).getLine()));
	}

	@Test
	public void mapTapAndOpenButtonSlideTheOverlayAndFitTheBuses() {
		AppHost host = new AppHost();
		host.launch();
		GoogleMap map = MapTabs.map(host).googleMap;
		View overlay = host.current.findViewById(R.id.mapOverlay);
		int height = host.app.getResources().getDisplayMetrics().heightPixels;
		float open = overlay.getY();
		// With the overlay open, the bottom map padding is the screen height divided by 2.4 and
		// truncated, so a height of 800 gives 333.
		assertEquals((int) (height / 2.4), map.getPadding()[3]);

		// The camera moves away from the buses first, so the fit to the buses after the overlay
		// closes can be seen.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52, -1), 7));
		map.clickMap(new LatLng(52, -1));
		host.idle();
		// A map tap slides the overlay down to the screen's bottom edge, drops the bottom padding
		// to 0 and shows the Open button.
		assertEquals(height, overlay.getY(), 0.5);
		assertEquals(0, map.getPadding()[3]);
		assertTrue(host.shows("Open"));
		// Once the overlay is closed, the camera has been fitted so that every marker lies inside
		// the visible region.
		LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
		for (Marker marker : map.getMarkers()) {
			assertTrue(seen.contains(marker.getPosition()));
		}

		// Reopening does not refit the camera: the latitude set here survives, and only the
		// overlay position and padding return.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52, -1), 12));
		tap(host, R.id.open_overlay_btn);
		assertEquals(open, overlay.getY(), 1);
		assertEquals((int) (height / 2.4), map.getPadding()[3]);
		assertFalse(host.shows("Open"));
		assertEquals(52, map.getCameraPosition().target.latitude, 1e-9);
	}
}
