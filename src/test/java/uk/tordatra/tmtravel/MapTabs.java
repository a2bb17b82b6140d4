package uk.tordatra.tmtravel;

import android.support.v7.app.ActionBarActivity;
import android.widget.Adapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.tordatra.tmtravel.beans.BusDetailsBean;

/** The map tab of a launched app as the tests reach it, and bus fixes made as the API sends them. */
final class MapTabs {

	static MapTabFragment map(AppHost host) {
		return (MapTabFragment) ((ActionBarActivity) host.current).getSupportFragmentManager().findFragmentByTag("mapTab");
	}

	/** The action bar's title and subtitle, e.g. "12 to Torbay Hospital | Leaving Torre Station, Torre". */
	static String titles(AppHost host) {
		android.support.v7.app.ActionBar bar = ((ActionBarActivity) host.current).getSupportActionBar();
		return bar.getTitle() + " | " + bar.getSubtitle();
	}

	static Adapter rows(AppHost host) {
		return ((ListView) host.current.findViewById(R.id.overlayList)).getAdapter();
	}

	static List<BusDetailsBean> buses(AppHost host) {
		List<BusDetailsBean> buses = new ArrayList<BusDetailsBean>();
		for (int i = 0; i < rows(host).getCount(); i++) {
			buses.add((BusDetailsBean) rows(host).getItem(i));
		}
		return buses;
	}

	static Marker marker(AppHost host, String registration) {
		for (Marker marker : map(host).googleMap.getMarkers()) {
			if (marker.getTitle().equals("bus:" + registration)) {
				return marker;
			}
		}
		return null;
	}

	static boolean at(Marker marker, BusDetailsBean bus) {
		return marker.getPosition().latitude == bus.getLatitude() && marker.getPosition().longitude == bus.getLongitude();
	}

	static void tap(AppHost host, int id) {
		host.current.findViewById(id).performClick();
		host.idle();
	}

	/** A line 12 bus at the latitude (my longitude) heading east, its fix age seconds old. */
	static BusDetailsBean bus(String registration, String journey, double latitude, long age) {
		BusDetailsBean bus = new BusDetailsBean();
		bus.setRegistration(registration);
		bus.setJourney(journey);
		bus.setService("TMTL12");
		bus.setLine("12");
		bus.setLatitude(String.valueOf(latitude));
		bus.setLongitude(String.valueOf(AppHost.MY_LONGITUDE));
		bus.setBearing("90");
		bus.setLocation("Leaving Torre Station, Torre");
		bus.setJourneyDestination("Torbay Hospital");
		bus.setServiceDestination("Torbay Hospital");
		bus.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000 - age));
		return bus;
	}

	@SafeVarargs
	static <T> ArrayList<T> list(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}
}
