/*
 * Runs VersionUpdateCall when requests fail and checks what reaches the listener, the splash text,
 * and the asset-built database. Every failure must still end in the completion callback, while the
 * stored versions stay as they were so that a later run fetches again.
 */
package uk.tordatra.tmtravel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.tordatra.tmtravel.AppHost;
import uk.tordatra.tmtravel.callbacks.VersionUpdateResonse;
import uk.tordatra.tmtravel.database.DbHelper;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateCallTest {

	/**
	 * The listener appends completions as fixed words and errors as their message text, so the
	 * list shows the order of both.
	 */
	private final List<String> calls = new ArrayList<String>();

	private final VersionUpdateResonse listener = new VersionUpdateResonse() {
		public void onUpdateUpdates() { calls.add("updates done"); }
		public void onTimeTableUpdate() { calls.add("timetable done"); }
		public void error(String error) { calls.add(error); }
	};

	@Test
	public void serverDownReportsErrorsStoresNothingAndStillFinishes() {
		// The API base is pointed at an address where requests should fail, so each fetch in this
		// test ends in NetworkError.
		System.setProperty("tmtravel.api.base", "http://127.0.0.1:1");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView splashText = new TextView(activity);
		DbHelper db = new DbHelper(activity);
		db.createDatabaseFromAsset();

		new VersionUpdateCall(listener, db, "timetable_version", "2024-09-09T00:00:00", activity, splashText).run();
		assertTrue(calls.contains("NetworkError"));
		// The completion callback must come last even after errors, or a caller waiting on it
		// would never go on.
		assertEquals("timetable done", calls.get(calls.size() - 1));
		assertEquals("Failed to connect. Please check your internet connection or try again later.", splashText.getText().toString());
		// The version and the service and stop counts must match the asset database, showing the
		// failed run stored nothing.
		assertEquals("2024-03-04T05:30:00", db.getVersion("tnds"));
		assertEquals(3, db.getServiceData().size());
		assertEquals(15, db.getStopData().size());

		calls.clear();
		// A null activity and splash view are passed to check that an update run works without any
		// UI.
		new VersionUpdateCall(listener, db, "update_version", "2024-09-09T00:00:00", null, null).run();
		assertEquals("[NetworkError, updates done]", calls.toString());
		assertEquals("2024-04-29T09:00:00", db.getUpdateVersion());
		assertEquals(3, db.getUpdates().size());
	}

	@Test
	public void stopsFailingLeaveTheTimetableVersionToFetchAgain() {
		// Only the stops path fails, while the other requests still get answers.
		AppHost.failing("/api/v2/stops/");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DbHelper db = new DbHelper(activity);
		db.createDatabaseFromAsset();
		// With one service deleted first, a service count back at three shows the services answer
		// was still stored, while the unchanged version shows the stops failure kept the timetable
		// marked for fetching again.
		db.getWritableDatabase().execSQL("DELETE FROM service WHERE code = 'TMTL32'");

		new VersionUpdateCall(listener, db, "timetable_version", "2024-09-09T00:00:00", null, null).run();
		assertEquals("[NetworkError, timetable done]", calls.toString());
		assertEquals(3, db.getServiceData().size());
		assertEquals("2024-03-04T05:30:00", db.getVersion("tnds"));
	}
}
