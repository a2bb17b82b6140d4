package uk.tordatra.tmtravel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.TextView;

import uk.tordatra.tmtravel.callbacks.VersionResponse;
import uk.tordatra.tmtravel.callbacks.VersionUpdateResonse;
import uk.tordatra.tmtravel.database.DbHelper;
import uk.tordatra.tmtravel.network.VersionCall;
import uk.tordatra.tmtravel.network.VersionUpdateCall;

/**
 * Copies the database from assets, compares the remote versions with the stored ones, downloads
 * what differs, then opens HomeScreen once both parts are done.
 */
public class SplashScreen extends ActionBarActivity implements VersionResponse, VersionUpdateResonse {

	private TextView splashTextView;
	private DbHelper dbHelper;
	private boolean isTimeTableWorkCompleted = false;
	private boolean isUpdatesWorkCompleted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		getSupportActionBar().hide();
		splashTextView = (TextView) findViewById(R.id.splashTextView);
		dbHelper = new DbHelper(this);
		// The database must exist before versionResponse reads stored versions from it.
		dbHelper.createDatabaseFromAsset();
		loadData();
	}

	private void loadData() {
		Thread thread = new Thread(new VersionCall(SplashScreen.this, SplashScreen.this));
		thread.start();
	}

	@Override
	public void error(String error) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						startNextActivity();
					}
				}, 10);
			}
		});
	}

	@Override
	public synchronized void versionResponse(String[] respose) {
		// respose[0] is the timetable version and respose[1] is the updates version.
		String db_tnds = dbHelper.getVersion("tnds");
		Log.e("", "updates = " + respose[1] + "tnds = " + respose[0]);
		// Timetable version differs from the stored one, so download the timetable data
		if (!respose[0].equals(db_tnds)) {
			Thread thread = new Thread(new VersionUpdateCall(this, dbHelper, "timetable_version", respose[0], this,
					splashTextView));
			thread.start();
		} else
			isTimeTableWorkCompleted = true;

		// Checking the version of the updates
		String db_Updates = dbHelper.getUpdateVersion();

		// Updates version differs from the stored one, so download the updates
		if (!respose[1].equals(db_Updates)) {
			Thread thread = new Thread(new VersionUpdateCall(this, dbHelper, "update_version", respose[1], this,
					splashTextView));
			thread.start();
		} else
			isUpdatesWorkCompleted = true;

		// Handles the case where both versions already match, since then no download callback will
		// arrive. The three callbacks run on different threads and are synchronized, so exactly one
		// of them sees both flags set.
		if (isTimeTableWorkCompleted && isUpdatesWorkCompleted) {
			startNextActivity();
		}
	}

	@Override
	public synchronized void onTimeTableUpdate() {
		isTimeTableWorkCompleted = true;
		if (isTimeTableWorkCompleted && isUpdatesWorkCompleted) {
			startNextActivity();
		}
	}

	@Override
	public synchronized void onUpdateUpdates() {
		isUpdatesWorkCompleted = true;
		if (isTimeTableWorkCompleted && isUpdatesWorkCompleted) {
			startNextActivity();
		}
	}

	private void startNextActivity() {
		Intent intent = new Intent(SplashScreen.this, HomeScreen.class);
		startActivity(intent);
		// finish() keeps Back from returning to the splash screen.
		finish();
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		super.onDestroy();
	}
}
