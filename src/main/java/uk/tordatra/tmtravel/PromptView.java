/*
 * Drives the slide-down prompt bar and the stop-tracking bar shown over the map, and turns taps on
 * them into map actions. Callers set the tab, bus, stop code, route code and star state, then call
 * openPromtView, which picks the two labels from that state. onClick dispatches taps to bus
 * tracking, route tracking, departures or favourite toggling. Tracking state (trackRoute, seconds,
 * currentTrack and the tracked fields on MapTabFragment) is shared with MapTabFragment and is
 * cleared in stopTrackingBus.
 */
package uk.tordatra.tmtravel;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.beans.RequestBean;
import uk.tordatra.tmtravel.database.DbHelper;
import uk.tordatra.tmtravel.database.RouteDataService;
import uk.tordatra.tmtravel.database.StopDataService;
import uk.tordatra.tmtravel.network.AnalyticsCall;
import uk.tordatra.tmtravel.network.NetworkCall;
import uk.tordatra.tmtravel.utils.Singleton;

public class PromptView implements View.OnClickListener {

	private ActionBarActivity activity = null;
	private MapTabFragment mapTabFragment;

	private LinearLayout customInfoWindows;
	private RelativeLayout stopTrackView;

	private ObjectAnimator openCustomInfo, closeCustomInfo, openStopTrack,
			closeStopTrack;

	/**
	 * Both flags start true because both bars begin hidden above the screen; each open and close
	 * method checks its flag first, so a repeated call never replays an animation.
	 */
	private boolean isPromptViewClosed = true, isStopTrackViewClosed = true;

	/**
	 * 1, 2 and 3 select the bus, stop and tracked-route label sets in setTextOnPromptView and
	 * onLeftTextClick; any other value leaves the labels and the left tap doing nothing.
	 */
	private byte currentTab = 1;
	private TextView leftInfoText, rightInfoText;
	private int prompt_height;
	public BusDetailsBean busBean;
	private String routeCode;
	public String busService;
	public String atco_code = "";
	private boolean isStarred = false;
	public boolean areWeTrackingAnyBus = false;
	/**
	 * Ticks up once a second while a bus is tracked and feeds the "time ago" subtitle;
	 * stopTrackingBus sets it back to 0.
	 */
	public Integer seconds = 0;
	private String currentTrack = null;
	public Boolean trackRoute = false;
	private DbHelper dbHelper = null;

	public PromptView(ActionBarActivity activity, View rootView,
			MapTabFragment mapTabFragment) {
		this.activity = activity;
		this.mapTabFragment = mapTabFragment;
		customInfoWindows = (LinearLayout) rootView
				.findViewById(R.id.customInfoWindow);
		stopTrackView = (RelativeLayout) rootView
				.findViewById(R.id.stopTrackingPrompt);
		leftInfoText = (TextView) rootView
				.findViewById(R.id.leftCustomInfoWindowText);
		rightInfoText = (TextView) rootView
				.findViewById(R.id.rightCustomInfoWindowText);
		TextView stopTrackingText = (TextView) rootView
				.findViewById(R.id.stopTrackingText);
		stopTrackingText.setOnClickListener(this);
		leftInfoText.setOnClickListener(this);
		rightInfoText.setOnClickListener(this);

		initCustomInfoWindow();
		dbHelper = new DbHelper(activity);
	}

	private void initCustomInfoWindow() {
		DisplayMetrics displaymetrics = activity.getResources()
				.getDisplayMetrics();

		// The bar height is 8.33% of the screen height, truncated to an int; for example 1920
		// pixels gives 159.936, stored as 159.
		prompt_height = displaymetrics.heightPixels;
		prompt_height = (int) (prompt_height * 0.0833f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, prompt_height);
		// The negative top margin places both bars just above the visible area, so they start
		// hidden until an animator moves them to y = 0.
		params.topMargin = -prompt_height;
		customInfoWindows.setLayoutParams(params);
		// Both views get the same LayoutParams instance, so both bars share one height and start
		// position.
		stopTrackView.setLayoutParams(params);

		// Every animator moves a bar by exactly prompt_height over 250 ms, sliding it from fully
		// hidden to fully shown or back.
		openCustomInfo = ObjectAnimator.ofFloat(customInfoWindows, "y",
				-prompt_height, 0);
		openCustomInfo.setDuration(250);

		closeCustomInfo = ObjectAnimator.ofFloat(customInfoWindows, "y", 0,
				-prompt_height);
		closeCustomInfo.setDuration(250);

		openStopTrack = ObjectAnimator.ofFloat(stopTrackView, "y",
				-prompt_height, 0);
		openStopTrack.setDuration(250);

		closeStopTrack = ObjectAnimator.ofFloat(stopTrackView, "y", 0,
				-prompt_height);
		closeStopTrack.setDuration(250);

	}

	public void setCurrentTab(byte i) {
		currentTab = i;
	}

	public void setRouteCode(String rc) {
		routeCode = rc;
	}

	public void setAtco_code(String atco_code) {
		this.atco_code = atco_code;
	}

	public void setIsStarred(boolean stars) {
		isStarred = stars;
	}

	void setTextOnPromptView() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Route tracking takes priority over the tab, so the labels always offer stop
				// tracking and favouriting the route while trackRoute is set.
				if (trackRoute) {
					leftInfoText.setText("Stop tracking");
					if (isStarred)
						rightInfoText.setText("Unfavourite route");
					else
						rightInfoText.setText("Favourite route");
				} else {
					switch (currentTab) {
					case 1:
						leftInfoText.setText("Track bus");
						// Tab 1 needs busBean to be set through setBus first, because the label
						// reads its line.
						rightInfoText.setText("Track route "
								+ busBean.getLine());
						break;
					case 2:
						leftInfoText.setText("View departures");
						if (isStarred)
							rightInfoText.setText("Unfavourite stop");
						else
							rightInfoText.setText("Favourite stop");
						break;
					case 3:
						leftInfoText.setText("Stop tracking");
						if (isStarred)
							rightInfoText.setText("Unfavourite route");
						else
							rightInfoText.setText("Favourite route");
						break;
					}
				}
			}
		});

	}

	public void openPromtView() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Labels are refreshed on every call, even when the bar is already open, so new
				// tab or star state shows at once.
				setTextOnPromptView();
				if (isPromptViewClosed) {
					isPromptViewClosed = !isPromptViewClosed;
					openCustomInfo.start();
					// Top padding the size of the bar keeps the map's controls and centring clear
					// of the prompt; the padding is skipped while the map is not ready.
					if (mapTabFragment.googleMap != null)
						mapTabFragment.googleMap
								.setPadding(0, prompt_height, 0, 0);
				}
			}
		});
	}

	public boolean isPromptOpen() {
		return !isPromptViewClosed;
	}

	public void closePromptView(Boolean resetPadding) {
		if (!isPromptViewClosed) {
			isPromptViewClosed = !isPromptViewClosed;
			closeCustomInfo.start();
			// On the left-tap paths this is false, so the map keeps its top padding after the
			// prompt closes.
			if (resetPadding)
				mapTabFragment.googleMap.setPadding(0, 0, 0, 0);
		}
	}

	public void openStopTrackView() {
		if (isStopTrackViewClosed) {
			isStopTrackViewClosed = !isStopTrackViewClosed;
			openStopTrack.start();
		}
	}

	public void closeStopTrackView() {
		if (!isStopTrackViewClosed) {
			isStopTrackViewClosed = !isStopTrackViewClosed;
			closeStopTrack.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stopTrackingText:
			stopTrackingBus();
			break;
		case R.id.leftCustomInfoWindowText:
			onLeftTextClick();
			break;
		case R.id.rightCustomInfoWindowText:
			onRightTextClick();
			break;
		default:
			break;
		}

	}

	public void stopTrackingBus() {
		trackRoute = false;
		// The timer must be cancelled here, or it keeps rewriting the action bar subtitle after
		// tracking has ended.
		if (mapTabFragment.trackTimer != null) {
			mapTabFragment.trackTimer.cancel();
		}
		// Resetting the counter means the next tracked bus starts its "time ago" count from zero
		// again.
		seconds = 0;
		mapTabFragment.trackedBean = null;
		mapTabFragment.trackedLastUpdated = 0;
		closeStopTrackView();
		areWeTrackingAnyBus = false;
		setCurrentTrack(null);
		mapTabFragment.removePolyline();
		mapTabFragment.showBusMarkers();
		mapTabFragment.mapOverlayToggle();
		mapTabFragment.zoomOnBuses();
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setSubtitle("");
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		AnalyticsCall.sendStopTracking(activity);
		// The action bar is put back to the same state that onBackPressed sets.
		mapTabFragment.trackedRegistration = "";
	}

	private void onLeftTextClick() {
		if (trackRoute) {
			stopTrackingBus();
			// The prompt closes after the tracking state is reset, so the left label acts as "Stop
			// tracking" whatever the tab is.
			closePromptView(false);
		} else {
			// The prompt is closed before the chosen action runs, and this happens for every tab
			// value.
			closePromptView(false);

			switch (currentTab) {
			case 1:
				trackBus();
				break;
			case 2:
				addDepartureFragment();
				break;
			case 3:
				stopTrackingBus();
				break;
			}
		}
	}

	public void onBackPressed() {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setSubtitle("");
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// Clearing the stop code takes onRightTextClick off the stop-favourite branch until a new
		// stop is set.
		atco_code = "";
	}

	private void addDepartureFragment() {
		FragmentManager fragmentManager = mapTabFragment.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The departures fragment is added on top of the map rather than replacing it, and the
		// back stack entry lets Back return to the map.
		ft.add(R.id.fragmentContainer,
				ViewDepartureFragment.getInstance(atco_code), "view_departure");
		ft.addToBackStack("view_departure");
		ft.commit();

	}

	/**
	 * Three cases: with route tracking on, toggle the route favourite; with a stop selected,
	 * toggle the stop favourite; otherwise start tracking the route. The database call gets the
	 * old star state before it is flipped, and RouteDataService (StopDataService for a stop) is
	 * restarted to report back to the map fragment.
	 */
	private void onRightTextClick() {
		if (trackRoute) {
			if (isStarred) {
				dbHelper.updateStarRoute(routeCode, isStarred);
				setIsStarred(false);
				rightInfoText.setText("Favourite route");
				Singleton.getSingleton().setDbResponse(mapTabFragment);
				Intent dbService = new Intent(activity, RouteDataService.class);
				activity.startService(dbService);

			} else {
				dbHelper.updateStarRoute(routeCode, isStarred);
				setIsStarred(true);
				rightInfoText.setText("Unfavourite route");
				Singleton.getSingleton().setDbResponse(mapTabFragment);
				Intent dbService = new Intent(activity, RouteDataService.class);
				activity.startService(dbService);

			}
		} else if (!"".equals(atco_code) && !trackRoute) {
			if (isStarred) {
				dbHelper.updateStarStop(atco_code, isStarred);
				isStarred = false;
				rightInfoText.setText("Favourite stop");
				Singleton.getSingleton().setDbResponse(mapTabFragment);
				Intent dbService = new Intent(activity, StopDataService.class);
				activity.startService(dbService);
				// The stop marker is redrawn right away, so the star change shows without waiting
				// for the service.
				mapTabFragment.updateVisibleStarStopMarker();
			} else {
				dbHelper.updateStarStop(atco_code, isStarred);
				isStarred = true;
				rightInfoText.setText("Unfavourite stop");
				Singleton.getSingleton().setDbResponse(mapTabFragment);
				Intent dbService = new Intent(activity, StopDataService.class);
				activity.startService(dbService);
				mapTabFragment.updateVisibleStarStopMarker();
			}
		} else {
			// Neither route tracking nor a stop code is set, so the right label reads "Track
			// route" and the tap starts route tracking.
			trackRoute();
		}
	}

	public void trackBus() {
		mapTabFragment.hideFavStops();
		mapTabFragment.trackedBean = busBean;
		// The registration and bean are put on MapTabFragment so it can follow this bus;
		// stopTrackingBus clears both.
		mapTabFragment.trackedRegistration = busBean.getRegistration();
		AnalyticsCall.sendStartTracking(activity, busBean.getRegistration(),
				busBean.getJourney());
		areWeTrackingAnyBus = true;
		setCurrentTrack("track_bus");
		RequestBean requestBean = new RequestBean();
		requestBean.setMethod("track_bus");
		requestBean.setNetworkResponse(mapTabFragment);
		// The journey id from the bean is the last path segment of the request URL.
		String trackBusUrl = "https://api.busapp.example/api/v2/journey-route/"
				+ "tmtl" + "/" + busBean.getJourney()
				+ "/";
		requestBean.setTrackBusUrl(trackBusUrl);
		// The request goes through the Singleton before NetworkCall is started, so the service can
		// read it and report back to mapTabFragment.
		Singleton.getSingleton().setRequestBean(requestBean);
		Intent intent = new Intent(activity, NetworkCall.class);
		activity.startService(intent);
		openStopTrackView();
		mapTabFragment.zoomInWhileTrackingBus();
		mapTabFragment.hideOtherBusesWhileTrackingBus();
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle(Html.fromHtml("<font color=\"#ffffff\">"
				+ busBean.getDelay() + "</font>"));
		actionBar.setSubtitle(Html.fromHtml("<font color=\"#ffffff\">"
				+ busBean.getLine() + ", " + busBean.getLocation()
				+ " - now</font>"));
		actionBar.setDisplayShowHomeEnabled(false);

		// Refreshes the "last updated" part of the subtitle every second
		mapTabFragment.trackTimer = new Timer();
		// The first tick runs with no delay and then repeats every 1000 ms; the Timer is kept on
		// MapTabFragment so stopTrackingBus can cancel it.
		mapTabFragment.trackTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The counter goes up before it is formatted, so the first tick already
						// shows "1 second ago".
						seconds = seconds + 1;
						String timeAgo = "";
						if (seconds == 0)
							timeAgo = "now";
						else if (seconds == 1)
							timeAgo = "1 second ago";
						else if (seconds > 1 && seconds < 60)
							timeAgo = seconds + " seconds ago";
						else if (seconds >= 60 && seconds < 120)
							timeAgo = "1 minute ago";
						else if (seconds >= 120) {
							// Whole minutes come from integer division; for example 125 seconds
							// gives 125 / 60 = 2, shown as "2 minutes ago".
							int roundoff = seconds / 60;
							timeAgo = roundoff + " minutes ago";
						}
						ActionBar actionBar = activity.getSupportActionBar();
						actionBar
								.setSubtitle(Html.fromHtml("<font color=\"#ffffff\">"
										+ busBean.getLine()
										+ ", "
										+ busBean.getLocation()
										+ " - "
										+ timeAgo + "</font>"));

					}
				});
			}
		}, 0, 1000);

	}

	public void trackRoute() {
		mapTabFragment.trackedBean = null;
		mapTabFragment.showRouteMessage();
		RequestBean requestBean = new RequestBean();
		// The route is looked up by the current bus's service, so busBean must be set before this
		// is called.
		requestBean.setRouteCode(busBean.getService());
		requestBean.setStarred(requestBean.isStarred());
		requestBean.setMethod("trackRoute");
		requestBean.setNetworkResponse(mapTabFragment);
		isStarred = requestBean.isStarred();
		Singleton.getSingleton().setRequestBean(requestBean);
		Intent intent = new Intent(activity, NetworkCall.class);
		// The bus line goes to NetworkCall as an extra, alongside the request bean held by the
		// Singleton.
		intent.putExtra("Line", busBean.getLine());
		activity.startService(intent);
	}

	public String getCurrentTrack() {
		return this.currentTrack;
	}

	public void setBus(BusDetailsBean busBean) {
		this.busBean = busBean;
	}

	public void setCurrentTrack(String string) {
		this.currentTrack = string;
	}
}
