/*
 * Exercises the Routes and Stops sub-tabs of the map tab on a launched app. It checks route rows
 * with active-bus counts and colours, drawing and starring a tapped route, and stop markers that
 * appear at zoom 18 but not at 17. It also covers starring a stop and the departures list for a
 * stop. The helpers share one AppHost and keep the home activity, map fragment and overlay list in
 * fields, so start() must run first. findMap() must run again after leaving the map tab and coming
 * back. Every tap or camera move is followed by host.idle() before results are read.
 */
package uk.tordatra.tmtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.database.DbHelper;

/** The map tab's Routes and Stops tabs, the stop prompt and the departures. */
@RunWith(RobolectricTestRunner.class)
public class StopsAndRoutesTest {

	/**
	 * Fixed camera targets near stops in the bundled data. OLD_QUAY sits at the position given to
	 * the stop inserted in viewDeparturesListsTheNextBusesOrNone.
	 */
	private static final LatLng LIVERMEAD = new LatLng(50.4552, -3.543);
	private static final LatLng STRAND = new LatLng(50.4606, -3.5262);
	private static final LatLng OLD_QUAY = new LatLng(50.4600, -3.5200);

	private final AppHost host = new AppHost();
	/**
	 * Set by start() and refreshed by findMap().
	 */
	private ActionBarActivity home;
	private MapTabFragment map;
	private ListView list;

	private void start() {
		home = (ActionBarActivity) host.launch();
		findMap();
	}

	/**
	 * Looks up the fragment and its overlay list afresh, so the fields stop pointing at the tab
	 * from before a tab switch.
	 */
	private void findMap() {
		map = MapTabs.map(host);
		list = (ListView) map.getView().findViewById(R.id.overlayList);
	}

	private void tap(int id) {
		MapTabs.tap(host, id);
	}

	private void zoomTo(LatLng position, float zoom) {
		map.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
		host.idle();
	}

	/**
	 * setSelection scrolls the row into view, and the child index is its offset from the first
	 * visible row: position 5 with row 3 first visible gives child 2.
	 */
	private View row(int position) {
		list.setSelection(position);
		host.idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String title() {
		return home.getSupportActionBar().getTitle().toString();
	}

	private String subtitle() {
		return home.getSupportActionBar().getSubtitle().toString();
	}

	private List<Marker> markers() {
		return map.googleMap.getMarkers();
	}

	/**
	 * Unlike MapTabs.marker, this throws instead of returning null, so a missing stop fails with
	 * its title.
	 */
	private Marker marker(String title) {
		for (Marker marker : markers()) {
			if (marker.getTitle().equals(title)) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	/** Each stop marker as title=icon name, in the order drawn. */
	private String stopMarkers() {
		// The "stop:" prefix skips bus markers. Icon names come from resource entry names such as
		// stop_ne or star_stop_ne.
		StringBuilder shown = new StringBuilder();
		for (Marker marker : markers()) {
			if (marker.getTitle().startsWith("stop:")) {
				int icon = marker.getIcon().getResourceId();
				shown.append(shown.length() > 0 ? " " : "").append(marker.getTitle()).append('=')
						.append(home.getResources().getResourceEntryName(icon));
			}
		}
		return shown.toString();
	}

	/**
	 * buses must be the bus-list adapter captured before the Routes tab replaced it. The expected
	 * "N buses active" counts that list's buses on the given line.
	 */
	private void assertRoute(int position, String line, String description, int colour, ListAdapter buses) {
		int active = 0;
		for (int i = 0; i < buses.getCount(); i++) {
			Object bus = buses.getItem(i); // "No buses active" when there are none
			active += bus instanceof BusDetailsBean && ((BusDetailsBean) bus).getLine().equals(line) ? 1 : 0;
		}
		View row = row(position);
		assertEquals(line, text(row, R.id.routeLine));
		assertEquals(description, text(row, R.id.routeTabTitle));
		assertEquals(active + " buses active", text(row, R.id.routeTabContent));
		assertEquals(home.getResources().getColor(colour), ((TextView) row.findViewById(R.id.routeLine)).getCurrentTextColor());
	}

	@Test
	public void routesTabListsRoutesAndDrawsTheTappedOne() {
		start();
		ListAdapter buses = list.getAdapter();
		// The adapter is taken before tapping Routes, because the overlay list then shows route
		// rows instead of buses.
		tap(R.id.routesTab);
		assertRoute(0, "12", "Paignton - Torquay - Torbay Hospital", R.color.routetab_line_text, buses);
		assertRoute(1, "22", "Torquay - Babbacombe - St Marychurch", R.color.routetab_line_text, buses);

		list.performItemClick(row(2), 2, 2);
		host.idle();
		assertEquals("32", title());
		assertEquals("Torre - Shiphay - Barton - Hele", subtitle());
		assertEquals(2, map.googleMap.getPolylines().size());

		// The right text toggles the star and then offers "Unfavourite route". The left text
		// clears the drawn route, and the starred route moves to the top in the star colour.
		tap(R.id.rightCustomInfoWindowText);
		assertTrue(host.shows("Unfavourite route"));
		tap(R.id.leftCustomInfoWindowText);
		assertEquals(0, map.googleMap.getPolylines().size());
		assertRoute(0, "32", "Torre - Shiphay - Barton - Hele", R.color.star_text, buses);
		assertRoute(1, "12", "Paignton - Torquay - Torbay Hospital", R.color.routetab_line_text, buses);

		// The prompt offers each tapped route's own star state, not the route's before it.
		list.performItemClick(row(1), 1, 1);
		host.idle();
		assertEquals("Favourite route", text(map.getView(), R.id.rightCustomInfoWindowText));
		tap(R.id.leftCustomInfoWindowText);
		list.performItemClick(row(0), 0, 0);
		host.idle();
		assertEquals("Unfavourite route", text(map.getView(), R.id.rightCustomInfoWindowText));
	}

	@Test
	public void stopsTabShowsStopsOnlyAboveZoom17() {
		start();
		tap(R.id.stopTab);
		// The zoom after launch is below the threshold for stops, so no stop markers are drawn.
		assertTrue(host.shows("Zoom in to see stops"));
		assertEquals("", stopMarkers());

		zoomTo(LIVERMEAD, 18);
		// The two Livermead stops get icons by bearing suffix, and both list rows give name, lines
		// and distance.
		assertEquals("stop:1100DEZ10031=stop_ne stop:1100DEZ10032=stop_sw", stopMarkers());
		for (int i = 0; i < 2; i++) {
			View row = row(i);
			assertEquals("Livermead", text(row, R.id.busTabTitle));
			assertEquals("12", text(row, R.id.busTabContent));
			assertEquals("1 mi", text(row, R.id.distanceInMile));
		}

		zoomTo(LIVERMEAD, 17);
		assertEquals("", stopMarkers());
		assertTrue(host.shows("Zoom in to see stops"));
		// Switching to the bus tab and back keeps the zoom message while still at zoom 17.
		tap(R.id.busTab);
		tap(R.id.stopTab);
		assertTrue(host.shows("Zoom in to see stops"));
	}

	@Test
	public void stopPromptStarsAndUnstarsTheStop() {
		start();
		tap(R.id.stopTab);
		zoomTo(LIVERMEAD, 18);
		map.googleMap.clickMarker(marker("stop:1100DEZ10031"));
		host.idle();
		assertEquals("Livermead", title());
		assertEquals("12", subtitle());
		assertTrue(host.shows("View departures") && host.shows("Favourite stop"));

		tap(R.id.rightCustomInfoWindowText);
		// Starring writes to the database, which is read here through a fresh DbHelper.
		assertEquals(1, new DbHelper(home).getStarStopCount());
		assertTrue(host.shows("Unfavourite stop"));
		assertTrue(stopMarkers().endsWith("stop:1100DEZ10031=star_stop_ne"));

		// Zoomed out, the starred stop stays on the map and in the list.
		map.googleMap.clickMap(LIVERMEAD);
		// The map tap closed the overlay, so the Open button brings it back before zooming out.
		tap(R.id.open_overlay_btn);
		zoomTo(LIVERMEAD, 12);
		assertEquals("stop:1100DEZ10031=star_stop_ne", stopMarkers());
		assertEquals("Livermead", text(row(0), R.id.busTabTitle));

		map.googleMap.clickMarker(marker("stop:1100DEZ10031"));
		host.idle();
		assertTrue(host.shows("Unfavourite stop"));
		tap(R.id.rightCustomInfoWindowText);
		assertEquals(0, new DbHelper(home).getStarStopCount());
		// Once unstarred, the stop has no reason to stay at zoom 12, so no stop markers remain.
		assertEquals("", stopMarkers());
		tap(R.id.open_overlay_btn);
		assertTrue(host.shows("Zoom in to see stops"));
	}

	@Test
	public void viewDeparturesListsTheNextBusesOrNone() throws Exception {
		start();
		tap(R.id.stopTab);
		zoomTo(STRAND, 18);
		// The first row at The Strand is tapped, and the left text opens its departures.
		list.performItemClick(row(0), 0, 0);
		host.idle();
		assertEquals("The Strand", title());
		tap(R.id.leftCustomInfoWindowText);
		ListView departures = (ListView) home.findViewById(R.id.departureListView);
		assertTrue(departures.getChildCount() > 0);
		// Each departure row's line and destination must be one of the pairs served here, and its
		// time must be in HH:mm form.
		List<String> served = Arrays.asList("12 Torbay Hospital", "12 Paignton", "22 St Marychurch");
		for (int i = 0; i < departures.getChildCount(); i++) {
			View row = departures.getChildAt(i);
			assertTrue(served.contains(text(row, R.id.departureTitle) + " " + text(row, R.id.departureContent)));
			assertTrue(text(row, R.id.departureTime).matches("\\d\\d:\\d\\d"));
		}

		// A stop still in the database that the API no longer knows: it answers no departures.
		new DbHelper(home).getWritableDatabase().execSQL("INSERT INTO stop (atco_code, name, locality, bearing, latitude, longitude, line)"
				+ " VALUES ('1100DEZ99990', 'Old Quay', 'Torquay', 'S', '50.46', '-3.52', '12')");
		// Switching tabs and back reloads the stops so the inserted one is found. The map fragment
		// is therefore looked up again.
		home.getSupportActionBar().setSelectedNavigationItem(2);
		host.idle();
		home.getSupportActionBar().setSelectedNavigationItem(0);
		host.idle();
		findMap();
		tap(R.id.stopTab);
		zoomTo(OLD_QUAY, 18);
		map.googleMap.clickMarker(marker("stop:1100DEZ99990"));
		host.idle();
		tap(R.id.leftCustomInfoWindowText);
		assertTrue(host.shows("No departures"));

		// Back after a pull, before the reply comes: the reply and the pull's end come late.
		home.onBackPressed();
		host.idle();
		map.googleMap.clickMarker(marker("stop:1100DEZ99990"));
		host.idle();
		home.findViewById(R.id.leftCustomInfoWindowText).performClick();
		// Only the main looper is idled here, so the departures reply is still pending when the
		// list is pulled and the screen is left.
		shadowOf(Looper.getMainLooper()).idle();
		UpdatesAndServicesTest.pull(home, R.id.departure_swipe_refresh_layout);
		home.onBackPressed();
		host.idle();
		// Two seconds pass after going back, so the late reply and the pull's end arrive with the
		// departures screen gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// The server down: the spinner stops at the no-departure row.
		System.setProperty("tmtravel.api.base", "http://127.0.0.1:1");
		map.googleMap.clickMarker(marker("stop:1100DEZ99990"));
		host.idle();
		tap(R.id.leftCustomInfoWindowText);
		assertTrue(host.shows("No departures"));
		// After the failed request, the swipe layout must have stopped refreshing, as well as
		// showing the no-departures row.
		assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.departure_swipe_refresh_layout)).isRefreshing());
	}
}
