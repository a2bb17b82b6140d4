/*
 * Tests DbHelper against the SQLite database bundled as an asset, copied fresh before each test.
 * The tests cover the upgrade run when the file reports an older schema version and the ordering
 * of starred stops and routes. They also cover stars on rows that later downloads no longer
 * contain, replacing the updates, and version stamps kept by name. Stars are set with
 * updateStarStop and updateStarRoute, whose boolean is the current state: false stars an item and
 * true removes its star.
 */
package uk.tordatra.tmtravel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.tordatra.tmtravel.R;
import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.beans.ServiceBean;
import uk.tordatra.tmtravel.beans.StopBean;
import uk.tordatra.tmtravel.beans.UpdateBean;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	/**
	 * Robolectric's application context, which also gives the path of the database file.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private DbHelper db;

	@Before
	public void copyBundledDatabase() {
		db = new DbHelper(context);
		// Overwrites the app's database file with the asset copy, so every test starts from the
		// same rows.
		db.createDatabaseFromAsset();
	}

	@Test
	public void upgradeReloadsDataAndKeepsStars() {
		// Stars a stop and a route before the damage below, to show the upgrade keeps them.
		db.updateStarStop("1100DEZ10130", false);
		db.updateStarRoute("TMTL22", false);
		SQLiteDatabase file = SQLiteDatabase.openDatabase(context.getDatabasePath("tordatra.sqlite").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// The rows are damaged through a raw handle, and version 1 is below DbHelper.VERSION, so
		// the next DbHelper opening the file upgrades it.
		file.setVersion(1);
		file.execSQL("DELETE FROM stop WHERE atco_code = '1100DEZ10010'");
		file.execSQL("DELETE FROM service");
		file.execSQL("UPDATE `update` SET title = 'old' WHERE id = 1");
		file.close();

		DbHelper upgraded = new DbHelper(context);
		List<StopBean> stops = upgraded.getStopData();
		// All 16 stops are back, including the deleted one, and the starred stop is still first.
		assertEquals(16, stops.size());
		assertEquals("1100DEZ10130", stops.get(0).getAtco_code());
		assertTrue(stops.get(0).isStarred());
		assertEquals("Paignton Bus Station", upgraded.getStopName("1100DEZ10010"));
		List<RouteBean> routes = upgraded.getRouteData();
		// Four route rows from three routes: the starred TMTL22 is listed first and again in its
		// normal place.
		assertEquals(4, routes.size());
		assertEquals("TMTL22", routes.get(0).getCode());
		assertTrue(routes.get(0).isStarred());
		// The edited title is replaced by the asset's, so the upgrade reloads the updates too.
		assertEquals("New timetable for line 32", upgraded.getUpdates().get(0).getTitle());
		assertEquals(DbHelper.VERSION, upgraded.getReadableDatabase().getVersion());
	}

	@Test
	public void starredStopsAndRoutesComeFirstUntilUnstarred() {
		// false means currently unstarred, so these calls add the stars.
		db.updateStarStop("1100DEZ10130", false);
		db.updateStarRoute("TMTL32", false);
		assertEquals(1, db.getStarStopCount());
		assertEquals(1, db.getStarRouteCount());
		List<StopBean> stops = db.getStopData();
		assertEquals(16, stops.size());
		assertEquals("1100DEZ10130", stops.get(0).getAtco_code());
		assertTrue(stops.get(0).isStarred());
		assertEquals(R.drawable.star_stop_s, stops.get(0).getIconId());
		assertEquals("1100DEZ10010", stops.get(1).getAtco_code());
		assertFalse(stops.get(1).isStarred());
		assertEquals(R.drawable.stop_s, stops.get(15).getIconId());
		List<RouteBean> routes = db.getRouteData();
		// The starred route appears at the top and again in its normal place, so three routes give
		// four entries.
		assertEquals(Arrays.asList("TMTL32", "TMTL12", "TMTL22", "TMTL32"), codes(routes));
		assertTrue(routes.get(0).isStarred());
		assertFalse(routes.get(1).isStarred());

		// true means currently starred, so these calls remove the stars again.
		db.updateStarStop("1100DEZ10130", true);
		db.updateStarRoute("TMTL32", true);
		assertEquals(0, db.getStarStopCount());
		assertEquals(0, db.getStarRouteCount());
		// With no stars left, the stops fall back to their normal order, beginning with
		// 1100DEZ10010.
		assertEquals("1100DEZ10010", db.getStopData().get(0).getAtco_code());
		assertFalse(db.getStopData().get(14).isStarred());
		assertEquals(Arrays.asList("TMTL12", "TMTL22", "TMTL32"), codes(db.getRouteData()));
	}

	/**
	 * Stars on a route and a stop that the stored lists no longer contain are neither shown nor
	 * counted: the route disappears from getRouteData and both star counts are zero.
	 */
	@Test
	public void starsOfRoutesAndStopsGoneFromTheDownloadDoNotCount() {
		ArrayList<ServiceBean> services = db.getServiceData();
		// Lists read back from the database, minus one service and one stop, serve as the
		// downloaded data.
		services.removeIf(service -> service.getCode().equals("TMTL32"));
		ArrayList<StopBean> stops = db.getStopData();
		stops.removeIf(stop -> stop.getAtco_code().equals("1100DEZ10130"));
		db.updateStarRoute("TMTL32", false);
		db.updateStarStop("1100DEZ10130", false);
		// The stars are set before the reduced lists are stored, so these writes replace the
		// starred rows.
		db.updateService(services);
		db.updateStop(stops);

		List<RouteBean> routes = db.getRouteData();
		assertEquals(Arrays.asList("TMTL12", "TMTL22"), codes(routes));
		assertFalse(routes.get(0).isStarred());
		assertEquals(0, db.getStarRouteCount());
		assertFalse(db.getStopData().get(0).isStarred());
		assertEquals(0, db.getStarStopCount());
	}

	/**
	 * insertUpdate replaces all updates instead of adding to them, and each stamp call changes
	 * only the version it names.
	 */
	@Test
	public void updatesReplacedAndVersionsStampedByName() {
		UpdateBean bean = new UpdateBean();
		bean.setId(9);
		bean.setTitle("Only one");
		bean.setBody("Body");
		bean.setDate("2024-06-01");
		bean.setCategory(2);
		db.insertUpdate(new ArrayList<UpdateBean>(Arrays.asList(bean)));
		List<UpdateBean> updates = db.getUpdates();
		assertEquals(1, updates.size());
		assertEquals("Only one", updates.get(0).getTitle());
		// Category 2 maps to the bus icon.
		assertEquals(R.drawable.bus, updates.get(0).getIconId());

		db.updateTimeStamp("2024-06-02T00:00:00", "'tnds'");
		assertEquals("2024-06-02T00:00:00", db.getVersion("tnds"));
		// Stamping tnds left the updates version at the value from the asset.
		assertEquals("2024-04-29T09:00:00", db.getUpdateVersion());
		db.updateTimeStamp("2024-06-03T00:00:00", "'updates'");
		assertEquals("2024-06-03T00:00:00", db.getUpdateVersion());
		assertEquals("2024-06-02T00:00:00", db.getVersion("tnds"));
	}

	private static List<String> codes(List<RouteBean> routes) {
		List<String> codes = new ArrayList<String>();
		for (RouteBean route : routes) {
			codes.add(route.getCode());
		}
		return codes;
	}
}
