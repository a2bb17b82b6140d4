/*
 * Covers the path from the splash screen to HomeScreen, and the home screen's tabs and menu. Each
 * test first prepares state: it trims the bundled database, sets network state through
 * Robolectric's connectivity shadow, or redirects the API base property. It then launches through
 * AppHost and checks which activity is current and what the database holds afterwards. It also
 * checks which dialogs and outside intents appear.
 */
package uk.tordatra.tmtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.tordatra.tmtravel.beans.StopBean;
import uk.tordatra.tmtravel.database.DbHelper;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

	@Test
	public void startSyncsWhatDiffersAndOpensHome() {
		AppHost host = new AppHost();
		// The bundled database is copied before launch, so rows can be deleted that the start-up
		// sync must then restore.
		DbHelper db = new DbHelper(host.app);
		db.createDatabaseFromAsset();
		SQLiteDatabase file = db.getWritableDatabase();
		// Removing one stop and one service makes the local data differ, so the sync has something
		// to write back.
		file.execSQL("DELETE FROM stop WHERE atco_code = '1100DEZ10130'");
		file.execSQL("DELETE FROM service WHERE code = 'TMTL32'");
		file.close();
		final List<Activity> created = new ArrayList<Activity>();
		// Each created activity is recorded, so exactly two means the splash screen and then
		// HomeScreen, with no extra screen.
		host.app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});

		assertTrue(host.launch() instanceof HomeScreen);
		assertEquals(2, created.size());
		// The first activity's text shows that the sync path ran during the splash.
		assertEquals("Updating database...", ((TextView) created.get(0).findViewById(R.id.splashTextView)).getText().toString());
		// Both versions differ from the ones serverDownStillOpensHome finds when the server cannot
		// be reached, which shows that the sync wrote them.
		assertEquals("2024-05-13T05:30:00", db.getVersion("tnds"));
		assertEquals("2024-05-20T08:15:00", db.getUpdateVersion());
		assertEquals(3, db.getServiceData().size());
		assertEquals("Seafront event on Sunday", db.getUpdates().get(3).getTitle());
		List<StopBean> stops = db.getStopData();
		assertEquals(15, stops.size());
		// The restored stop comes back last, at index 14 of the 15 rows.
		assertEquals("1100DEZ10130", stops.get(14).getAtco_code());
		assertEquals("Plainmoor", stops.get(14).getName());
		// A stop served by several lines stores them as one comma-separated string.
		assertEquals("12, 22", stops.get(5).getLine());
	}

	@Test
	public void serverDownStillOpensHome() {
		final AppHost host = new AppHost();
		System.setProperty("tmtravel.api.base", "http://127.0.0.1:1");
		host.launch();
		// When the server cannot be reached, HomeScreen opens only after the failed request, so
		// this waits for it rather than using the value returned by launch.
		host.runUntil(() -> host.current instanceof HomeScreen);
		DbHelper db = new DbHelper(host.app);
		// The versions stay those of the bundled database, because nothing was synced.
		assertEquals("2024-03-04T05:30:00", db.getVersion("tnds"));
		assertEquals("2024-04-29T09:00:00", db.getUpdateVersion());
	}

	@Test
	public void noConnectivityShowsNetworkError() {
		final AppHost host = new AppHost();
		ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile and Wi-Fi are both reported as disconnected. This must raise the network dialog
		// and keep the splash screen current.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		host.launch();
		host.runUntil(() -> host.dialog() != null);
		assertTrue(host.shows("Network error"));
		assertTrue(host.shows("Please check your connection"));
		assertTrue(host.current instanceof SplashScreen);
	}

	@Test
	public void wifiOnlyDeviceStartsToo() {
		AppHost host = new AppHost();
		ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null mobile network entry stands for a device without mobile data. Start-up must still
		// reach HomeScreen over Wi-Fi alone.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(host.launch() instanceof HomeScreen);
	}

	@Test
	public void homeTabsAndMenu() {
		AppHost host = new AppHost();
		ActionBarActivity home = (ActionBarActivity) host.launch();
		assertTrue(shownFragment(home) instanceof MapTabFragment);
		home.getSupportActionBar().setSelectedNavigationItem(1);
		host.idle();
		assertTrue(shownFragment(home) instanceof UpdatesFragment);
		home.getSupportActionBar().setSelectedNavigationItem(2);
		host.idle();
		assertTrue(shownFragment(home) instanceof TimeTableFragment);
		home.getSupportActionBar().setSelectedNavigationItem(0);
		host.idle();
		assertTrue(shownFragment(home) instanceof MapTabFragment);

		// The support and terms dialogs are each dismissed before the next menu item is clicked.
		shadowOf(home).clickMenuItem(R.id.action_support);
		host.idle();
		assertTrue(host.shows("For application support please visit"));
		host.dialog().dismiss();
		shadowOf(home).clickMenuItem(R.id.action_terms);
		host.idle();
		assertTrue(host.shows("By using this app you agree to these terms."));
		host.dialog().dismiss();

		int[] items = {R.id.action_facebook, R.id.action_twitter, R.id.action_website};
		String[] urls = {"https://www.facebook.com/harbourcoaches", "https://twitter.com/harbourcoaches", "http://www.harbourcoaches.example"};
		for (int i = 0; i < 3; i++) {
			shadowOf(home).clickMenuItem(items[i]);
			host.idle();
			// Each link item adds exactly one outside intent, so after the i-th click the count is
			// i + 1.
			assertEquals(i + 1, host.outsideIntents.size());
			assertEquals(Intent.ACTION_VIEW, host.outsideIntents.get(i).getAction());
			assertEquals(urls[i], host.outsideIntents.get(i).getDataString());
		}

		assertFalse(home.isFinishing());
		// The up item finishes HomeScreen.
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertTrue(home.isFinishing());
	}

	/**
	 * The fragment in the container is the tab currently shown.
	 */
	static Object shownFragment(ActionBarActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}
}
