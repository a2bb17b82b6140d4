/*
 * Checks NetworkResponseParser against answers fetched over HTTP from the server that AppHost
 * provides, and against hand-made broken JSON. The helpers build each request as /api/v2/{path}/
 * on that server's base URL. They also pull out the first object of an answer's results array, or
 * pair it with an empty object to make an answer that breaks partway. The first test checks the
 * beans from each parser method field by field. The second checks which methods give null on bad
 * input and which keep the beans parsed before the bad entry.
 */
package uk.tordatra.tmtravel.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.tordatra.tmtravel.AppHost;
import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.beans.DepartureBean;
import uk.tordatra.tmtravel.beans.FinalTimetableBean;
import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.beans.ServiceBean;
import uk.tordatra.tmtravel.beans.StopBean;
import uk.tordatra.tmtravel.beans.TimetableOptionsBean;
import uk.tordatra.tmtravel.beans.UpdateBean;

/** The beans made from each answer of the local API, and from broken answers. */
@RunWith(RobolectricTestRunner.class)
public class NetworkResponseParserTest {

	/**
	 * One parser serves every check; both tests call several of its methods in turn on the same
	 * instance.
	 */
	private final NetworkResponseParser parser = new NetworkResponseParser();

	private static String get(String path) {
		// get("buses/tmtl"), for example, requests {base}/api/v2/buses/tmtl/ and returns the
		// response text as it arrives, so the tests parse exactly what the app would.
		return NetworkConnection.getHitResponse(AppHost.server().baseUrl() + "/api/v2/" + path + "/");
	}

	private static JSONObject first(String answer) throws JSONException {
		// Throws JSONException when the answer has no results array or the array is empty, so a
		// failing fetch stops the test here rather than at a later assertion.
		return new JSONObject(answer).getJSONArray("results").getJSONObject(0);
	}

	/** The answer's first result, then a result with none of its keys. */
	private static String firstThenBroken(String answer) throws JSONException {
		// Builds {"results": [first, {}]}; the empty second object lacks every key a parser reads,
		// so the parser fails on the second entry after the first has parsed.
		return new JSONObject().put("results", new JSONArray().put(first(answer)).put(new JSONObject())).toString();
	}

	@Test
	public void readsEachAnswerIntoBeans() throws JSONException {
		String answer = get("buses/tmtl");
		JSONObject json = first(answer);
		BusDetailsBean bus = parser.getBusDetails(answer).get(0);
		// Joining the string and int fields into one string checks all ten getters in one
		// assertion against the raw JSON, in the same order on both sides.
		assertEquals(json.getString("registration") + json.getString("line") + json.getString("serviceCode")
				+ json.getString("journeyCode") + json.getString("journeyDestination") + json.getString("serviceDestination")
				+ json.getString("location") + json.getString("bearing") + json.getInt("delay") + json.getString("timestamp"),
				bus.getRegistration() + bus.getLine() + bus.getService() + bus.getJourney() + bus.getJourneyDestination()
						+ bus.getServiceDestination() + bus.getLocation() + bus.getBearing() + bus.getDelay() + bus.getTimestamp());
		// A delta of 0 demands the exact double, since the bean should carry the JSON number
		// unchanged.
		assertEquals(json.getDouble("latitude"), bus.getLatitude(), 0);
		assertEquals(json.getDouble("longitude"), bus.getLongitude(), 0);

		List<? extends List<RouteBean>> route = parser.getRoutePolyline(get("service-route/tmtl/TMTL12"));
		// The service's route answer is expected to yield two point lists, and the first of these
		// has seven points.
		assertEquals(2, route.size());
		assertEquals(7, route.get(0).size());
		assertEquals(50.4352, route.get(0).get(0).getLatitude(), 0);
		assertEquals(-3.5668, route.get(0).get(0).getLongitude(), 0);

		answer = get("departures/tmtl/1100DEZ10040");
		json = first(answer);
		DepartureBean departure = parser.getDepartureBean(answer).get(0);
		assertEquals(json.getString("line") + json.getString("destination") + json.getString("departure"),
				departure.getLine() + departure.getDestination() + departure.getDeparture());

		TimetableOptionsBean day = parser.getServiceDay(get("service-days/tmtl/TMTL12")).get(0);
		assertEquals("Monday to Friday MF", day.getOptions() + " " + day.getSelectedDay());
		// The day code passed in is not in the answer; the bean is expected to carry it back as
		// its selected day.
		List<TimetableOptionsBean> directions = parser.getServiceDirection(get("service-directions/tmtl/TMTL12/MF"), "MF");
		assertEquals(2, directions.size());
		assertEquals("Towards Torbay Hospital outbound MF", directions.get(0).getSelectedDayRowText() + " "
				+ directions.get(0).getSelectedDirection() + " " + directions.get(0).getSelectedDay());
		// The second direction bean is checked only for its row text and direction, not for the
		// day.
		assertEquals("Towards Paignton inbound", directions.get(1).getSelectedDayRowText() + " " + directions.get(1).getSelectedDirection());
		TimetableOptionsBean from = parser.getServiceDeparture(get("service-departures/tmtl/TMTL12/MF/outbound"), "MF", "outbound").get(0);
		assertEquals("1100DEZ10010 Paignton Bus Station MF outbound", from.getDepartureCode() + " " + from.getDepartureName()
				+ " " + from.getSelectedDay() + " " + from.getSelectedDirection());
		TimetableOptionsBean to = parser.getServiceArrival(get("service-arrivals/tmtl/TMTL12/MF/outbound/1100DEZ10040"), "MF",
				"outbound", "1100DEZ10040").get(0);
		assertEquals("1100DEZ10050 Castle Circus 1100DEZ10040 MF outbound", to.getArrivalCode() + " " + to.getArrivalName() + " "
				+ to.getDepartureCode() + " " + to.getSelectedDay() + " " + to.getSelectedDirection());
		List<FinalTimetableBean> rows = parser.getFinalTimeTable(get("timetable/tmtl/TMTL12/MF/outbound/1100DEZ10010/1100DEZ10070"));
		assertEquals(96, rows.size());
		assertEquals("00:00 00:30", rows.get(0).getDeparture() + " " + rows.get(0).getArrivals());
		assertTrue(rows.get(0).getNotes().startsWith("Night journey"));
		// Row 24 shows that a row outside every note's time span gets an empty string, not null.
		assertEquals("", rows.get(24).getNotes());

		// getVersion gives both version strings as a two-element array; getUpdateVersion gives
		// only the second of them.
		assertArrayEquals(new String[] {"2024-05-13T05:30:00", "2024-05-20T08:15:00"}, parser.getVersion(get("version/tmtl")));
		assertEquals("2024-05-20T08:15:00", parser.getUpdateVersion(get("version/tmtl")));
		ServiceBean service = parser.getUpdatedService(get("services/tmtl")).get(0);
		assertEquals("TMTL12 12 Paignton Torbay Hospital Paignton - Torquay - Torbay Hospital", service.getCode() + " "
				+ service.getLine() + " " + service.getOrigin() + " " + service.getDestination() + " " + service.getDescription());
		StopBean stop = parser.getUpdatedStop(get("stops/tmtl")).get(5);
		// The stop's line field is the served lines joined with ", ", read from index 5 of the
		// stops list.
		assertEquals("1100DEZ10040 The Strand Torquay E 12, 22", stop.getAtco_code() + " " + stop.getName() + " "
				+ stop.getLocality() + " " + stop.getBearing() + " " + stop.getLine());
		assertEquals(50.4606, stop.getLatitude(), 0);
		assertEquals(-3.5262, stop.getLongitude(), 0);
		List<UpdateBean> updates = parser.getNewUpdate(get("updates/tmtl"));
		UpdateBean update = updates.get(0);
		assertEquals("1 New timetable for line 32 2024-03-04 7", update.getId() + " " + update.getTitle() + " " + update.getDate()
				+ " " + update.getCategory());
		assertTrue(update.getBody().startsWith("From 4 March line 32"));
		// Categories are ints, so different updates may carry different categories, as here.
		assertEquals(6, updates.get(1).getCategory());
	}

	@Test
	public void aBrokenAnswerGivesNullOrTheBeansBeforeIt() throws JSONException {
		// Text that is not JSON gives null rather than an empty list.
		assertNull(parser.getBusDetails("<html>"));
		// For buses, one broken entry discards the whole list, so the first, valid bus is lost
		// too.
		assertNull(parser.getBusDetails(firstThenBroken(get("buses/tmtl"))));
		assertNull(parser.getRoutePolyline("{}"));
		// A route point missing its longitude makes the whole route null.
		assertNull(parser.getRoutePolyline("{\"results\": [{\"outbound\": [{\"latitude\": 50.4}]}]}"));

		// These parsers keep each bean made before the failure, so the broken second entry leaves
		// a list of one.
		assertEquals(1, parser.getDepartureBean(firstThenBroken(get("departures/tmtl/1100DEZ10040"))).size());
		assertEquals(1, parser.getServiceDay(firstThenBroken(get("service-days/tmtl/TMTL12"))).size());
		// One directions result expands into two beans, and the broken entry adds none.
		assertEquals(2, parser.getServiceDirection(firstThenBroken(get("service-directions/tmtl/TMTL12/MF")), "MF").size());
		assertEquals(1, parser.getServiceDeparture(firstThenBroken(get("service-departures/tmtl/TMTL12/MF/outbound")), "MF",
				"outbound").size());
		assertEquals(1, parser.getServiceArrival(firstThenBroken(get("service-arrivals/tmtl/TMTL12/MF/outbound/1100DEZ10040")),
				"MF", "outbound", "1100DEZ10040").size());
		assertEquals(1, parser.getFinalTimeTable(firstThenBroken(get("timetable/tmtl/TMTL22/SA/outbound/1100DEZ10040/1100DEZ10100")))
				.size());
		assertEquals(1, parser.getUpdatedService(firstThenBroken(get("services/tmtl"))).size());
		assertEquals(1, parser.getUpdatedStop(firstThenBroken(get("stops/tmtl"))).size());
		assertEquals(1, parser.getNewUpdate(firstThenBroken(get("updates/tmtl"))).size());
		// The app's NetworkError text gives an empty list here, not null.
		assertEquals(0, parser.getDepartureBean("NetworkError").size());

		// Empty results give a two-element array of nulls for getVersion but null for
		// getUpdateVersion.
		assertArrayEquals(new String[2], parser.getVersion("{\"results\": []}"));
		assertNull(parser.getUpdateVersion("{\"results\": []}"));
	}
}
