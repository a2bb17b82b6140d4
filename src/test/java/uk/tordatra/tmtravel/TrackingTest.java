/*
 * Exercises the bus prompt on the map: it launches the app, clicks the first bus's marker, then
 * taps the prompt's left or right text to track that bus or its route. The MapTabs helpers supply
 * the bus list, markers, the prompt title and taps, and host.runUntil waits for map changes that
 * arrive asynchronously, such as polylines. Results are checked against the journey route JSON
 * that NetworkConnection returns, against the route's star in the database, and against the
 * tracking events the test server recorded for this install's analytics id.
 */
package uk.tordatra.tmtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.tordatra.tmtravel.MapTabs.buses;
import static uk.tordatra.tmtravel.MapTabs.marker;
import static uk.tordatra.tmtravel.MapTabs.tap;
import static uk.tordatra.tmtravel.MapTabs.titles;

import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.database.DbHelper;
import uk.tordatra.tmtravel.network.NetworkConnection;

/** Tracking from the bus prompt: a bus, a route, and the tracking data sent to the web service. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	/** Launches the app and taps the first bus's marker, whose prompt then shows. */
	private static BusDetailsBean tapFirstBus(AppHost host) {
		// The first bus in the helper's list is the one clicked; idle lets its prompt show before
		// the caller taps it.
		host.launch();
		BusDetailsBean bus = buses(host).get(0);
		MapTabs.map(host).googleMap.clickMarker(marker(host, bus.getRegistration()));
		host.idle();
		return bus;
	}

	/**
	 * Tracking one bus draws its journey route as a single polyline and hides every other marker.
	 * The title then counts the seconds since the position, and Stop tracking undoes all of it.
	 */
	@Test
	public void trackingABusDrawsItsJourneyAndTicksUntilStopped() throws Exception {
		AppHost host = new AppHost();
		BusDetailsBean bus = tapFirstBus(host);
		GoogleMap map = MapTabs.map(host).googleMap;
		tap(host, R.id.leftCustomInfoWindowText);
		// Tapping the left text tracks this bus; drawing its journey happens asynchronously, so
		// runUntil waits for the single polyline.
		host.runUntil(() -> map.getPolylines().size() == 1);
		// Fetches the same journey route the app drew, keyed by the bus's journey. Entry 0 of
		// results holds one key whose value is the stop array, and keys().next() takes that key
		// without knowing its name.
		JSONObject route = new JSONObject(NetworkConnection.getHitResponse("https://www.busapp.example/api/v2/journey-route/tmtl/" + bus.getJourney() + "/")).getJSONArray("results").getJSONObject(0);
		JSONArray stops = route.getJSONArray(route.keys().next());
		// One polyline point per stop, starting at the first stop's latitude.
		assertEquals(stops.length(), map.getPolylines().get(0).getPoints().size());
		assertEquals(stops.getJSONObject(0).getDouble("latitude"), map.getPolylines().get(0).getPoints().get(0).latitude, 1e-9);
		for (Marker marker : map.getMarkers()) {
			// Only the tracked bus's marker, titled bus: plus its registration, stays visible.
			assertEquals(marker.getTitle().equals("bus:" + bus.getRegistration()), marker.isVisible());
		}
		assertTrue(host.shows("Stop tracking"));
		// runUntil waits for the ticking title to reach two seconds, so the exact comparison below
		// does not race the timer.
		host.runUntil(() -> titles(host).endsWith("2 seconds ago"));
		// Title format: delay, a bar, the line, the location, then the age of the position.
		assertEquals(bus.getDelay() + " | " + bus.getLine() + ", " + bus.getLocation() + " - 2 seconds ago", titles(host));

		tap(host, R.id.stopTrackingText);
		assertTrue(map.getPolylines().isEmpty());
		for (Marker marker : map.getMarkers()) {
			assertTrue(marker.isVisible());
		}
		assertFalse(host.shows("Stop tracking"));
		// After stopping, the title keeps only the bar with empty parts on both sides.
		assertEquals(" | ", titles(host));
	}

	/**
	 * Tracking the route draws two polylines and keeps visible only buses of the same service. The
	 * title names the line and the service description from the database, and the right text then
	 * toggles the route's star.
	 */
	@Test
	public void trackingARouteHidesOtherServicesAndStarsTheRoute() {
		AppHost host = new AppHost();
		BusDetailsBean bus = tapFirstBus(host);
		GoogleMap map = MapTabs.map(host).googleMap;
		tap(host, R.id.rightCustomInfoWindowText);
		// After the second polyline, idle lets marker visibility settle before it is checked.
		host.runUntil(() -> map.getPolylines().size() == 2);
		host.idle();
		for (BusDetailsBean other : buses(host)) {
			assertEquals(other.getService().equals(bus.getService()), marker(host, other.getRegistration()).isVisible());
		}
		DbHelper db = new DbHelper(host.app);
		assertEquals(bus.getLine() + " | " + db.getServiceDescription(bus.getService()), titles(host));
		assertTrue(host.texts().containsAll(Arrays.asList("Stop tracking", "Favourite route")));

		tap(host, R.id.rightCustomInfoWindowText);
		assertTrue(host.texts().contains("Unfavourite route"));
		// Each tap flips both the stored star and the label, so two taps end where they began.
		assertTrue(starred(db, bus.getService()));
		tap(host, R.id.rightCustomInfoWindowText);
		assertTrue(host.texts().contains("Favourite route"));
		assertFalse(starred(db, bus.getService()));

		// While a route is tracked, the left text stops it, clearing both polylines and showing
		// all markers again.
		tap(host, R.id.leftCustomInfoWindowText);
		assertTrue(map.getPolylines().isEmpty());
		for (Marker marker : map.getMarkers()) {
			assertTrue(marker.isVisible());
		}
	}

	/**
	 * Returns the star of the first route row with that code; a code with no row fails the test,
	 * with the code as the message, instead of returning false.
	 */
	private static boolean starred(DbHelper db, String service) {
		for (RouteBean route : db.getRouteData()) {
			if (route.getCode().equals(service)) {
				return route.isStarred();
			}
		}
		throw new AssertionError(service);
	}

	/**
	 * While a bus is tracked, pause sends a stop event and resume sends a start again; the Stop
	 * tracking tap sends the last stop.
	 */
	@Test
	public void trackingSendsStartAndStopAlsoOnPauseAndResume() {
		AppHost host = new AppHost();
		BusDetailsBean bus = tapFirstBus(host);
		tap(host, R.id.leftCustomInfoWindowText);
		// The install's analytics id from default preferences; every event ends with it, which is
		// how events picks out this install's calls.
		String id = PreferenceManager.getDefaultSharedPreferences(host.app).getString("analytics_id", null);
		String start = "start " + bus.getRegistration() + " " + bus.getJourney() + " " + id;
		String stop = "stop " + id;
		// Events arrive asynchronously, so each step waits for the whole expected sequence instead
		// of checking once.
		host.runUntil(() -> events(id).equals(Arrays.asList(start)));
		host.controller().pause();
		host.runUntil(() -> events(id).equals(Arrays.asList(start, stop)));
		host.controller().resume();
		host.runUntil(() -> events(id).equals(Arrays.asList(start, stop, start)));
		tap(host, R.id.stopTrackingText);
		host.runUntil(() -> events(id).equals(Arrays.asList(start, stop, start, stop)));
	}

	/** The tracking calls the web service got from this install. */
	private static List<String> events(String id) {
		List<String> events = new ArrayList<String>();
		for (String event : AppHost.server().trackingEvents()) {
			// The leading space keeps an id that merely ends another, longer id from matching.
			if (event.endsWith(" " + id)) {
				events.add(event);
			}
		}
		return events;
	}
}
