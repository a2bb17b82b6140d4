/*
 * Checks the rules under the live bus list by feeding MapTabFragment.response by hand. Bus
 * readings 300 seconds old or more are dropped, and an update for a known registration moves its
 * existing marker instead of adding one. The private getImageName is called by reflection to check
 * how a heading maps to an icon. A BusTabAdapter is built directly to check row titles, whole-mile
 * distances and icon rotation. Every bean comes from MapTabs.bus, whose timestamp is the current
 * epoch second minus the given age.
 */
package uk.tordatra.tmtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static uk.tordatra.tmtravel.MapTabs.bus;
import static uk.tordatra.tmtravel.MapTabs.buses;
import static uk.tordatra.tmtravel.MapTabs.list;
import static uk.tordatra.tmtravel.MapTabs.marker;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.tordatra.tmtravel.adapters.BusTabAdapter;
import uk.tordatra.tmtravel.beans.BusDetailsBean;

/** The rules the live buses rest on: the 300 s freshness, the merge by registration, icons and miles. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

	/**
	 * Registrations are returned in row order, so the list assertions also check ordering.
	 */
	private static List<String> registrations(AppHost host) {
		List<String> registrations = new ArrayList<String>();
		for (BusDetailsBean bus : buses(host)) {
			registrations.add(bus.getRegistration());
		}
		return registrations;
	}

	@Test
	public void fixesUnder300SecondsAreKeptMergedByRegistrationAndDroppedAt300() {
		AppHost host = new AppHost();
		System.setProperty("tmtravel.api.base", "http://127.0.0.1:1");
		host.launch();
		AppHost.server();
		MapTabFragment map = MapTabs.map(host);
		// A fix 299 s old stays under 300 s only if the clock's second does not turn meanwhile.
		while (System.currentTimeMillis() % 1000 > 800) {
			Thread.yield();
		}
		// Ages are counted in whole seconds against System.currentTimeMillis()/1000. X at 299 is
		// kept and B at 300 is dropped, so a reading is kept only while its age is below 300.
		BusDetailsBean x = bus("TT00 X", "J0", 50.39, 299);
		map.response(list(x, bus("TT01 A", "J1", 50.40, 0), bus("TT02 B", "J2", 50.41, 300)), "busLocation");
		assertEquals(Arrays.asList("TT00 X", "TT01 A"), registrations(host));
		assertEquals(2, map.googleMap.getMarkers().size());
		// A's marker object is kept so that the update below can be shown to move it rather than
		// replace it.
		Marker a = marker(host, "TT01 A");

		// Stored fixes age: X's is 300 s old by the next update, which drops it and merges A's.
		String old = String.valueOf(System.currentTimeMillis() / 1000 - 300);
		// This changes the very bean that was passed in, which the list still holds, so the next
		// update sees X as 300 seconds old.
		x.setTimestamp(old);
		BusDetailsBean c = bus("TT03 C", "J3", 50.42, 0);
		BusDetailsBean d = bus("TT04 D", "J4", 50.43, 0);
		// The busUpdate merges its replies: A moves, C and D are appended after it, and X is
		// removed because of its stored age.
		map.response(list(bus("TT01 A", "J1", 50.45, 0), c, d), "busUpdate");
		host.idle();
		assertEquals(Arrays.asList("TT01 A", "TT03 C", "TT04 D"), registrations(host));
		assertSame(a, marker(host, "TT01 A"));
		assertEquals(50.45, a.getPosition().latitude, 0);
		assertEquals(3, map.googleMap.getMarkers().size());

		// An update 300 seconds old is ignored. A keeps its earlier latitude of 50.45 and stays
		// listed, because its stored reading is still fresh.
		map.response(list(bus("TT01 A", "J1", 50.46, 300)), "busUpdate");
		host.idle();
		assertEquals(Arrays.asList("TT01 A", "TT03 C", "TT04 D"), registrations(host));
		assertEquals(50.45, a.getPosition().latitude, 0);

		c.setTimestamp(old);
		d.setTimestamp(old);
		// An empty update still runs the age check, so C and D drop out and A's marker is the only
		// one left.
		map.response(new ArrayList<BusDetailsBean>(), "busUpdate");
		host.idle();
		assertEquals(Arrays.asList("TT01 A"), registrations(host));
		assertEquals(Arrays.asList(a), map.googleMap.getMarkers());

		map.googleMap.clickMarker(a);
		host.idle();
		MapTabs.tap(host, R.id.leftCustomInfoWindowText);
		// The tracked bean is aged directly, so the next empty update must end tracking, report
		// the bus inactive and leave no buses or markers.
		map.trackedBean.setTimestamp(old);
		map.response(new ArrayList<BusDetailsBean>(), "busUpdate");
		host.idle();
		assertTrue(host.shows("Bus inactive"));
		assertNull(map.trackedBean);
		assertTrue(host.shows("No buses active"));
		assertTrue(map.googleMap.getMarkers().isEmpty());
	}

	@Test
	public void headingsPickAMarkerIconInStepsOfFive() throws Exception {
		// getImageName is private, so it is looked up by reflection and opened with setAccessible.
		Method name = MapTabFragment.class.getDeclaredMethod("getImageName", int.class);
		name.setAccessible(true);
		MapTabFragment map = new MapTabFragment();
		// 359/5 is 71 and 71*5 is 355, so 359 gives "marker_355". 360 wraps to "marker_0", and -1
		// falls back to "bus_marker".
		int[] bearings = {0, 4, 5, 93, 359, 360, -1};
		String[] names = {"marker_0", "marker_0", "marker_5", "marker_90", "marker_355", "marker_0", "bus_marker"};
		for (int i = 0; i < bearings.length; i++) {
			assertEquals(names[i], name.invoke(map, bearings[i]));
		}
		// Every bearing from -1 to 360 must name a drawable that exists, because getIdentifier
		// returns 0 for a missing name.
		for (int bearing = -1; bearing <= 360; bearing++) {
			assertNotEquals(0, RuntimeEnvironment.getApplication().getResources().getIdentifier((String) name.invoke(map, bearing), "drawable", "uk.tordatra.tmtravel"));
		}
	}

	@Test
	public void busRowsFallBackToTheServiceDestinationAndGiveWholeMiles() {
		// Distances are measured from the fixed position AppHost uses as the device location.
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(AppHost.MY_LATITUDE);
		me.setLongitude(AppHost.MY_LONGITUDE);
		BusDetailsBean here = bus("TT01 A", "J1", AppHost.MY_LATITUDE, 0);
		BusDetailsBean north = bus("TT02 B", "J2", AppHost.MY_LATITUDE + 1, 0);
		// The literal string "null" as the journey destination makes the title fall back to the
		// service destination. When both are "null", the title is the bare line.
		north.setJourneyDestination("null");
		north.setServiceDestination("Paignton");
		BusDetailsBean south = bus("TT03 C", "J3", AppHost.MY_LATITUDE - 0.5, 0);
		south.setJourneyDestination("null");
		south.setServiceDestination("null");
		BusTabAdapter adapter = new BusTabAdapter(RuntimeEnvironment.getApplication(), list(here, north, south), me);
		String[] titles = {"12 to Torbay Hospital", "12 to Paignton", "12"};
		// Location distance gives about 69.1 mi for one degree of latitude and about 34.6 mi for
		// half a degree. The shown 69 and 35 point to rounding to the nearest mile.
		String[] miles = {"0 mi", "69 mi", "35 mi"};
		for (int i = 0; i < 3; i++) {
			View row = adapter.getView(i, null, null);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.busTabTitle)).getText().toString());
			assertEquals(miles[i], ((TextView) row.findViewById(R.id.distanceInMile)).getText().toString());
			// The bearing "90" that MapTabs.bus gives each bean rotates every row's icon by 90
			// degrees.
			assertEquals(90f, row.findViewById(R.id.busIcon).getRotation(), 0);
		}
	}
}
