/*
 * Calls NetworkCall's onHandleIntent directly for each request method while the API cannot be
 * reached, and records what reaches the NetworkResponse listener. run stores a RequestBean in the
 * Singleton before the service handles the intent, because the intent itself carries nothing. The
 * recorder logs error messages as given and every other callback by its name. Each test builds an
 * AppHost first and calls AppHost.server() in a finally block after the failing requests.
 */
package uk.tordatra.tmtravel.network;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.tordatra.tmtravel.AppHost;
import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.beans.DepartureBean;
import uk.tordatra.tmtravel.beans.RequestBean;
import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.callbacks.NetworkResponse;
import uk.tordatra.tmtravel.database.DbHelper;
import uk.tordatra.tmtravel.utils.Singleton;

/** What each request tells its listener when the bus data API cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCallTest {

	/**
	 * The update_version method reports this message, and both tests expect it.
	 */
	private static final String UPDATES_FAILED = "Failed to download updates. Check your network connection and try again.";

	/**
	 * Filled by the recorder; run clears it before each request and returns a copy, so later runs
	 * cannot change an earlier result.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Each callback adds a distinct entry, so a request that succeeded or used another callback
	 * would show up in the comparison.
	 */
	private final NetworkResponse recorder = new NetworkResponse() {
		public void error(String message) {
			calls.add(message);
		}

		public void routeCodeResponse(ArrayList<ArrayList<RouteBean>> routes, String code, String line, boolean starred) {
			calls.add("routeCodeResponse");
		}

		public void routeTrackResponse(ArrayList<ArrayList<RouteBean>> routes, String code, String line, boolean starred) {
			calls.add("routeTrackResponse");
		}

		public void onDepartureResponse(ArrayList<DepartureBean> departures) {
			calls.add("onDepartureResponse");
		}

		public void onVersionResponse(String version) {
			calls.add("onVersionResponse");
		}

		public void response(ArrayList<BusDetailsBean> buses, String tag) {
			calls.add("response");
		}

		public void onTrackBusResponse(ArrayList<ArrayList<RouteBean>> routes, String tag) {
			calls.add("onTrackBusResponse");
		}
	};

	private List<String> run(String method) {
		// The bean carries the fields each method may read, so one setup serves all six methods.
		RequestBean request = new RequestBean();
		request.setMethod(method);
		request.setRouteCode("TMTL12");
		request.setAtco_code("1100DEZ10010");
		request.setTrackBusUrl("https://api.busapp.example/api/v2/journey-route/tmtl/TMTL12-O-MF-0615/");
		request.setNetworkResponse(recorder);
		Singleton.getSingleton().setRequestBean(request);
		calls.clear();
		// onHandleIntent runs on the test thread, so every callback has fired when it returns; the
		// empty Intent is enough because the request comes from the Singleton.
		Robolectric.buildService(NetworkCall.class).create().get().onHandleIntent(new Intent());
		return new ArrayList<String>(calls);
	}

	/**
	 * busUpdate alone reports nothing on failure; each of the other five methods reports one
	 * message naming what failed to download.
	 */
	@Test
	public void serverDownReportsEachDownloadButTheBusRefresh() {
		new AppHost();
		// Points the API base system property at a local port that refuses connections.
		System.setProperty("tmtravel.api.base", "http://127.0.0.1:1");
		// The finally block makes AppHost.server() run even when an assertion fails.
		try {
			assertEquals(Arrays.asList("Failed to download bus positions. Check your network connection and try again."), run("busLocation"));
			assertEquals(Collections.emptyList(), run("busUpdate"));
			assertEquals(Arrays.asList("Failed to download route. Check your network connection and try again."), run("routeCode"));
			assertEquals(Arrays.asList("Failed to download journey route. Check your network connection and try again."), run("track_bus"));
			assertEquals(Arrays.asList("Failed to download departures. Check your network connection and try again."), run("view_departure"));
			assertEquals(Arrays.asList(UPDATES_FAILED), run("update_version"));
		} finally {
			AppHost.server();
		}
	}

	@Test
	public void failedUpdatesDownloadKeepsTheUpdatesAndTheirVersion() {
		new AppHost();
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		db.createDatabaseFromAsset();
		// Only requests to the updates path fail in this test.
		AppHost.failing("/api/v2/updates/");
		try {
			assertEquals(Arrays.asList(UPDATES_FAILED), run("update_version"));
		} finally {
			AppHost.server();
		}
		// After the failure, the stored version and the three bundled updates are unchanged.
		assertEquals("2024-04-29T09:00:00", db.getUpdateVersion());
		assertEquals(3, db.getUpdates().size());
	}
}
