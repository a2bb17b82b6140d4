/*
 * Covers the updates list and the services list, each with its pull-to-refresh. Each test first
 * alters the bundled database through DbHelper, rolling back a version stamp and deleting rows, so
 * that a refresh has something to download and the row counts show it arrived. pull imitates the
 * end of the swipe gesture: it sets the spinner and calls the listener stored in a private
 * SwipeRefreshLayout field. host.runUntil waits for the background loads. The services test then
 * points the API at an unreachable address to check the error path.
 */
package uk.tordatra.tmtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.tordatra.tmtravel.database.DbHelper;
import uk.tordatra.tmtravel.database.UpdateDbLoader;

@RunWith(RobolectricTestRunner.class)
public class UpdatesAndServicesTest {

	/**
	 * A new harness per test, since JUnit builds a new instance for each test method.
	 */
	private final AppHost host = new AppHost();

	@Test
	public void updatesListDescriptionAndRefresh() throws Exception {
		ActionBarActivity home = (ActionBarActivity) host.launch();
		DbHelper db = new DbHelper(host.app);
		// The stamp is rolled back and row 4 deleted, leaving three updates, so the refresh later
		// downloads the fourth again.
		db.updateTimeStamp("2024-01-01T00:00:00", "'updates'");
		SQLiteDatabase file = db.getWritableDatabase();
		// The table name is backquoted because UPDATE is an SQL keyword.
		file.execSQL("DELETE FROM `update` WHERE id = 4");
		file.close();

		home.getSupportActionBar().setSelectedNavigationItem(1);
		host.idle();
		final ListView list = (ListView) home.findViewById(R.id.updates_listView);
		// Rows load off the main thread; runUntil waits for all three, then idle lays them out as
		// children.
		host.runUntil(() -> list.getCount() == 3);
		host.idle();
		View row = list.getChildAt(2);
		assertEquals("Castle Circus roadworks", ((TextView) row.findViewById(R.id.updateTitle)).getText().toString());
		assertEquals("2024-04-29", ((TextView) row.findViewById(R.id.updateDate)).getText().toString());
		// This row's category maps to the diversion icon.
		assertEquals(R.drawable.diversion, iconOf(row));

		list.performItemClick(row, 2, 2);
		host.idle();
		assertTrue(host.shows("Castle Circus roadworks"));
		assertTrue(host.shows("lines 12 and 22 are diverted via Union Street"));
		// The action bar's home item leaves the detail view and returns to the updates fragment.
		shadowOf(home).clickMenuItem(android.R.id.home);
		host.idle();
		assertFalse(host.shows("diverted via Union Street"));
		assertTrue(StartAndHomeTest.shownFragment(home) instanceof UpdatesFragment);

		// After the pull, the deleted row is back, the spinner has stopped, and the stored updates
		// version has moved on.
		SwipeRefreshLayout layout = pull(home, R.id.updates_swipe_refresh_layout);
		host.runUntil(() -> list.getCount() == 4);
		host.idle();
		assertFalse(layout.isRefreshing());
		assertEquals(0f, layout.getChildAt(1).getScaleX(), 0f); // the spinner's circle, over the list, shrunk away
		assertEquals("2024-05-20T08:15:00", db.getUpdateVersion());
		assertTrue(host.shows("Seafront event on Sunday"));
		assertEquals(R.drawable.alert, iconOf(list.getChildAt(3)));

		// Rows loaded while the list lays out again: it sees them only with their notify.
		file = db.getWritableDatabase();
		file.execSQL("DELETE FROM `update` WHERE id = 1");
		file.close();
		// The loader runs on its own thread and join waits for it, so its rows are ready before
		// the list is laid out again.
		UpdateDbLoader loader = new UpdateDbLoader((UpdatesFragment) StartAndHomeTest.shownFragment(home), home);
		loader.start();
		loader.join();
		// Shrinking the list by one pixel forces a new layout pass while the loaded rows are
		// waiting for their notify.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
		host.runUntil(() -> list.getCount() == 3);
	}

	/**
	 * The services tab lists three services, and a refresh restores a deleted service and stop and
	 * stores the downloaded version. With the API unreachable, the refresh shows a NetworkError
	 * toast and stops the spinner.
	 */
	@Test
	public void servicesListAndRefresh() throws Exception {
		ActionBarActivity home = (ActionBarActivity) host.launch();
		home.getSupportActionBar().setSelectedNavigationItem(2);
		host.idle();
		assertTrue(host.shows("Torquay - Babbacombe - St Marychurch"));
		assertEquals(3, ((ListView) home.findViewById(R.id.timetableListView)).getCount());

		DbHelper db = new DbHelper(host.app);
		// The name is passed with its SQL quotes, as in every updateTimeStamp call in these tests.
		db.updateTimeStamp("2024-01-01T00:00:00", "'tnds'");
		SQLiteDatabase file = db.getWritableDatabase();
		file.execSQL("DELETE FROM service WHERE code = 'TMTL22'");
		file.execSQL("DELETE FROM stop WHERE atco_code = '1100DEZ10130'");
		file.close();
		final SwipeRefreshLayout layout = pull(home, R.id.timetable_swipe_refresh_layout);
		host.runUntil(() -> !layout.isRefreshing());
		assertEquals("2024-05-13T05:30:00", db.getVersion("tnds"));
		// Still three services after TMTL22 was deleted, so the refresh brought it back, together
		// with the deleted stop.
		assertEquals(3, db.getServiceData().size());
		assertEquals("Plainmoor", db.getStopName("1100DEZ10130"));

		// Points the API base system property at a local port that refuses connections.
		System.setProperty("tmtravel.api.base", "http://127.0.0.1:1");
		pull(home, R.id.timetable_swipe_refresh_layout);
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("NetworkError", ShadowToast.getTextOfLatestToast());
		assertFalse(layout.isRefreshing());
	}

	/**
	 * getCreatedFromResId is Robolectric's record of the resource a drawable was loaded from, so
	 * rows can be compared with R.drawable ids.
	 */
	private static int iconOf(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.updateIcon)).getDrawable()).getCreatedFromResId();
	}

	/** The pull gesture's end: the spinner shows and the app's own listener runs. */
	static SwipeRefreshLayout pull(ActionBarActivity home, int id) throws Exception {
		SwipeRefreshLayout layout = (SwipeRefreshLayout) home.findViewById(id);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// mListener is SwipeRefreshLayout's private field, read by reflection. The spinner is set
		// first, so the listener runs with the layout already refreshing, as after a real pull.
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		return layout;
	}
}
