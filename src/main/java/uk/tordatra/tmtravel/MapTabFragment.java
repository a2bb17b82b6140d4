/*
 * Shows live buses, stops and routes on a Google map, with a sliding list overlay whose three tabs
 * (bus, stop, route) share one ListView. onCreateView builds the views and asks for the map
 * asynchronously. onMapReady then configures the map, starts the bus download and the stop and
 * route database services, and schedules bus updates every 30 seconds. Requests go out through the
 * Singleton with this fragment as the response target; the callbacks merge results into
 * busDetailBeanList, stopBeanList and routeBeanList, then refresh markers and adapters on the UI
 * thread. Each BusDetailsBean is linked to its map marker by marker id through busMarkerList, and
 * PromptView shares the tracking state through public fields on both sides.
 */
package uk.tordatra.tmtravel;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.tordatra.tmtravel.adapters.BusTabAdapter;
import uk.tordatra.tmtravel.adapters.DownloadingBusesAdapter;
import uk.tordatra.tmtravel.adapters.RouteTabAdapter;
import uk.tordatra.tmtravel.adapters.StopTabAdapter;
import uk.tordatra.tmtravel.adapters.StopTabNoListAdapter;
import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.beans.DepartureBean;
import uk.tordatra.tmtravel.beans.RequestBean;
import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.beans.StopBean;
import uk.tordatra.tmtravel.callbacks.DbResponse;
import uk.tordatra.tmtravel.callbacks.NetworkResponse;
import uk.tordatra.tmtravel.database.DbHelper;
import uk.tordatra.tmtravel.database.RouteDataService;
import uk.tordatra.tmtravel.database.StopDataService;
import uk.tordatra.tmtravel.network.AnalyticsCall;
import uk.tordatra.tmtravel.network.NetworkCall;
import uk.tordatra.tmtravel.utils.Singleton;

/**
 * One instance is the map-ready, map-click, marker-click, view-click, network and database
 * callback, so every result and user event lands in the same shared fields below.
 */
public class MapTabFragment extends Fragment implements OnMapReadyCallback, NetworkResponse, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,View.OnClickListener, DbResponse {

	private PromptView promptView;
	private ActionBar actionBar;
	public GoogleMap googleMap;
	ListView overlayList;
	private Button openOverlayButton;
	private TextView busTabView;
	private TextView stopTabView;
	private TextView routeTabView;
	private RelativeLayout mapOverlay;
	/**
	 * True at creation because the overlay is laid out open; mapOverlayToggle is the only place
	 * that flips it, and the map padding and the open button follow it.
	 */
	private boolean isOverlayOpen = true;
	private ObjectAnimator openOverlay;
	private ObjectAnimator closeOverlay;
	private Handler handler;
	private ArrayList<String> text = new ArrayList<String>();
	/**
	 * Kept current by the camera listener; the stop tab compares it with 17 to choose between
	 * per-stop markers and the "no list" adapter.
	 */
	private float zoomLevel;
	private StopTabAdapter stopTabAdapter;
	private DownloadingBusesAdapter downloadingBusesAdapter;
	/**
	 * Set from the route database callback and passed to RouteTabAdapter.
	 */
	private int starRouteCount = 0;
	/**
	 * Set from the stop database callback; zero together with zoom 17 or less means the stop tab
	 * shows StopTabNoListAdapter.
	 */
	private int starStopCount = 0;
	private ArrayList<Polyline> polyLineList = new ArrayList<Polyline>();
	private Resources resources;
	private byte currentTab = 1; // Bus tab = 1, Stop tab = 2, Route tab = 3
	RouteTabAdapter routeTabAdapter;
	/**
	 * Cleared in onMapReady, so onResume only asks for bus updates once the map exists and the
	 * first download has started.
	 */
	private boolean isFirstTimeLoading = true;
	/**
	 * Markers for stops inside the visible region, rebuilt on each qualifying camera change; kept
	 * in the same order as stopBeanAdapterList.
	 */
	private ArrayList<Marker> stopMarkerList = new ArrayList<Marker>();
	private ArrayList<Marker> starStopMarkerList = new ArrayList<Marker>();
	/**
	 * Keyed by Marker.getId(); BusDetailsBean.getBusMarkerId holds the same key, which is how a
	 * bean finds its marker and a clicked marker finds its bean.
	 */
	private HashMap<String, Marker> busMarkerList = new HashMap<String, Marker>();
	private BusTabAdapter busTabAdapter;
	private StopTabNoListAdapter stopTabNoListAdapter;
	/**
	 * Full stop list from the stop database service; onMarkerClick searches it by code.
	 */
	private ArrayList<StopBean> stopBeanList = new ArrayList<StopBean>();
	/**
	 * The list handed to StopTabAdapter; it is cleared and refilled in place, never replaced, so
	 * list positions match the markers most recently built.
	 */
	private ArrayList<StopBean> stopBeanAdapterList = new ArrayList<StopBean>();
	private ArrayList<RouteBean> routeBeanList = new ArrayList<RouteBean>();
	/**
	 * Buses whose last timestamp is under 300 seconds old; the same list object is given to
	 * BusTabAdapter, so list positions index it directly.
	 */
	private ArrayList<BusDetailsBean> busDetailBeanList = new ArrayList<BusDetailsBean>();
	/**
	 * The bus marker the camera follows; set by a bus list click or a bus marker click and read by
	 * zoomOnBus, zoomInWhileTrackingBus and the follow step in response.
	 */
	private Marker busMarkerTobeTracked;
	private ActionBarActivity activity;
    public volatile String trackedRegistration = "";
    public volatile int trackedLastUpdated = 0;
    /**
     * Non-null means a single bus is being tracked; many click and map handlers change behaviour
     * on this, and response replaces it with each fresh update for the same registration.
     */
    public volatile BusDetailsBean trackedBean = null;
	private int height;
	private CameraUpdate cameraBounds = null;
	public Marker selectedMarker = null;
	public ProgressDialog activeProgressDialog;
	public Timer trackTimer = null;
	/**
	 * Created in onMapReady and cancelled in onDetach.
	 */
	public Timer refreshTimer = null;
	
	@SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout params are ignored; the lint
		// warning for that is suppressed above.
		View view = inflater.inflate(R.layout.map_fragment, null);		
		
		activity = (ActionBarActivity) getActivity();
		actionBar = activity.getSupportActionBar();	
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		resources = getResources();

		final LocationManager manager = (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE );
	    
		// Only the GPS provider is checked; when it is off the user is offered the location
		// settings screen.
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			buildAlertMessageNoGps();
		}
	    						
		handler = new Handler();
		mapOverlay = (RelativeLayout) view.findViewById(R.id.mapOverlay);		
		overlayList = (ListView) view.findViewById(R.id.overlayList);		
		overlayList.setOnItemClickListener(new OverlayItemListener());
		
		busTabView = (TextView) view.findViewById(R.id.busTab);
		stopTabView = (TextView) view.findViewById(R.id.stopTab);
		routeTabView = (TextView) view.findViewById(R.id.routesTab);		
		openOverlayButton = (Button) view.findViewById(R.id.open_overlay_btn);		
		openOverlayButton.setOnClickListener(this);
		busTabView.setOnClickListener(this);
		stopTabView.setOnClickListener(this);
		routeTabView.setOnClickListener(this);
		
		stopTabNoListAdapter = new StopTabNoListAdapter(activity);
					
		// Backs the placeholder adapter; setBusListAdapter later replaces this entry with "No
		// buses active" when no fresh buses remain.
		text.add("Downloading buses...");
		downloadingBusesAdapter = new DownloadingBusesAdapter(activity, text);
		
		// currentTab starts at 1, so the placeholder is shown until the first bus response sets
		// the real adapter.
		if(currentTab == 1){
			overlayList.setAdapter(downloadingBusesAdapter);
		}
		// Must run after mapOverlay is looked up, since it sets that view's layout params.
		initMapOverlayAnimation(view);

		promptView = new PromptView(activity, view, this);
		
		/* MapInitiation */
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();	
		// The map lives in a child fragment; onDetach later clears the child fragment manager
		// field through reflection.
		getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();		
		// All map-dependent work starts in onMapReady, which this call triggers once the map is
		// available.
		mapFragment.getMapAsync(this);
		
        return view;
	}
		
	private void updateStopList() {		
		// The Singleton holds one DbResponse slot; registering just before starting the service is
		// what routes onStopDbResponse back to this fragment.
		Singleton.getSingleton().setDbResponse(MapTabFragment.this);
		Intent dbServiceIntent = new Intent(activity, StopDataService.class);
		activity.startService(dbServiceIntent);
	}
	
	private void updateRouteList() {
		// Same slot as updateStopList; both set this instance, so stop and route results both
		// arrive here.
		Singleton.getSingleton().setDbResponse(MapTabFragment.this);
		Intent routeDbSevice = new Intent(activity, RouteDataService.class);
		activity.startService(routeDbSevice);
	}
	
	private void initMapOverlayAnimation(View view) {		
		// Example with a 2300 px screen: the overlay gets 1000 px of height (2300 / 2.30) and a
		// top margin of 920 px (2300 / 2.5).
		height = getResources().getDisplayMetrics().heightPixels; 
		 
		int overlayHeight = (int) (height/2.30F);
		RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, overlayHeight);		
		params.topMargin = (int) (height/2.5F);
		mapOverlay.setLayoutParams(params);
		
		// Slides the overlay from the bottom edge (y = screen height) up to its top margin in 250
		// ms; closeOverlay below runs the same path in reverse.
		openOverlay = ObjectAnimator.ofFloat(mapOverlay, "y", height, height/2.5F);
		openOverlay.setDuration(250);
		
		closeOverlay = ObjectAnimator.ofFloat(mapOverlay, "y", height/2.5F, height);
		closeOverlay.setDuration(250);
	}
	   
    @Override
    public void onPause() {
        super.onPause();
		// Sent on every pause; onResume only sends a matching start when a single bus is tracked.
		AnalyticsCall.sendStopTracking(activity);
    }
	   
	@Override
	public void onResume() {
		super.onResume();
	    // Before the map is ready the update is skipped, since onMapReady will run the full
	    // download instead.
	    if(!isFirstTimeLoading) {
	    	updateBuses();
	    }
	    
		if (trackedBean != null) {
			AnalyticsCall.sendStartTracking(activity, trackedBean.getRegistration(), trackedBean.getJourney());
		}
	}
		
	private void downloadBuses() {		
		RequestBean bean = new RequestBean();
		
		// "busLocation" makes response append every fresh bus and create markers for them all;
		// updateBuses sends "busUpdate", which merges by registration instead.
		bean.setMethod("busLocation");		
		bean.setNetworkResponse(this);		
		// The request travels to NetworkCall through the Singleton rather than the intent, so it
		// has to be stored before startService.
		Singleton.getSingleton().setRequestBean(bean);
		final Intent intent = new Intent(activity, NetworkCall.class);
		activity.startService(intent);
		
	}
	
	private void updateBuses(){
		RequestBean bean = new RequestBean();
		
		bean.setMethod("busUpdate");
		bean.setNetworkResponse(this);
		Singleton.getSingleton().setRequestBean(bean);
		final Intent intent = new Intent(activity, NetworkCall.class);
		activity.startService(intent);
	}

	public void hideFavStops() {
		for (Marker s : starStopMarkerList) {
		}
	}

	public void showBusMarkers() {
        // Marker changes are posted to the main thread, as the Maps API requires; this undoes the
        // hiding done while tracking a bus or a route.
        activity.runOnUiThread(new Runnable() {
            public void run() {
    			Collection<Marker> c = busMarkerList.values();
    			Iterator<Marker> itr = c.iterator();  
    			while(itr.hasNext()) {
    				Marker m = itr.next();
    				m.setVisible(true);
    			}
            }
        });
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		isFirstTimeLoading = false;
		// Keeps the screen on for as long as the host activity's window carries this flag.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		googleMap = map;
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		// Turns on the my-location layer; getMyLocation, which the bus and stop adapters need,
		// returns null until this layer has a fix.
		googleMap.setMyLocationEnabled(true);
		googleMap.setOnMapClickListener(this);
		googleMap.setOnMarkerClickListener(this);
		// Bottom padding matches the open overlay, e.g. a 2400 px screen gives 1000 px, so
		// controls and the camera centre stay above the list.
		googleMap.setPadding(0, 0, 0, (int) (height/2.4));
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		downloadBuses();
		updateStopList();
		updateRouteList();
		// Starts with a fixed overview camera; addBusMarker later fits the camera to the
		// downloaded buses.
		resetZoom();

        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				zoomLevel = cameraPosition.zoom;
				
				// Above zoom 17 stop markers are rebuilt for the visible region; at 17 or below
				// they are all removed and the stop tab shows the no-list adapter unless there are
				// starred stops.
				if(zoomLevel > 17){
					updateVisibleStopMarker();
					if(currentTab == 2){
						setStopList();
					}
				}else{					
					for (Marker m : stopMarkerList) {
						m.remove();
					}
					
					// removeAll with the list itself as argument empties it.
					stopMarkerList.removeAll(stopMarkerList);
					
					if(currentTab == 2){
						if(stopTabNoListAdapter != null){
							if(starStopCount == 0){
								overlayList.setAdapter(stopTabNoListAdapter);
							}
						}
					}
				}	
				
				// The stop adapter gets the new zoom on every camera move, whichever branch ran.
				if(currentTab == 2){
					if(stopTabAdapter != null){
						stopTabAdapter.setZoomLevel(zoomLevel);
						stopTabAdapter.notifyDataSetChanged();
					}
				}
			}
		});
        
        refreshTimer = new Timer();
        // Runs on the Timer's background thread; response posts its map and list work to the UI
        // thread. The first run is after 30 s, then every 30 s.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				updateBuses();
			}
		}, 30000, 30000);

	} 

	/**
	 * Rebuilds stop markers from scratch: it removes the old ones, empties both lists, then adds a
	 * centred marker for each stop inside the current visible bounds. Each marker is titled
	 * "stop:" plus its code for onMarkerClick, and stopBeanAdapterList is filled in step so list
	 * rows and markers match.
	 */
	void updateVisibleStopMarker() {
		if(googleMap != null){
			for (Marker m : stopMarkerList) {
				m.remove();
			}
			
			stopMarkerList.removeAll(stopMarkerList);
			stopBeanAdapterList.removeAll(stopBeanAdapterList);
			
			LatLngBounds bound = googleMap.getProjection().getVisibleRegion().latLngBounds;

			for (StopBean sb : stopBeanList) {
				double lat = sb.getLatitude();
				double lng = sb.getLongitude();

				LatLng pos = new LatLng(lat, lng);

				if (bound.contains(pos)) {
					Marker stop = googleMap.addMarker(new MarkerOptions().title("stop:" + sb.getAtco_code()).position(pos));
					stop.setIcon(BitmapDescriptorFactory.fromResource(sb.getIconId()));
					stop.setAnchor(0.5f, 0.5f);
					stopMarkerList.add(stop);
					stopBeanAdapterList.add(sb);
				}
			}

			if (stopTabAdapter != null) {
				stopTabAdapter.notifyDataSetChanged();
			}

			Log.e("", "stopMarkerList = " + stopMarkerList.size());
		}
	}
	 
	/**
	 * Reads stops from DbHelper on each call and adds markers only for starred ones. It also
	 * refills stopBeanAdapterList with those stops, so the stop list shows whichever of the two
	 * marker methods ran last. An empty result pushes a starred count of zero to the adapter.
	 */
	void updateVisibleStarStopMarker() {
		if(googleMap != null){
			DbHelper db = new DbHelper(activity);
			ArrayList<StopBean> starredStopList = db.getStopData();
			
			for (Marker m : starStopMarkerList) {
				m.remove();
			}
			
			starStopMarkerList.removeAll(starStopMarkerList);
			stopBeanAdapterList.removeAll(stopBeanAdapterList);
			
			for (StopBean sb : starredStopList) {
				double lat = sb.getLatitude();
				double lng = sb.getLongitude();

				LatLng pos = new LatLng(lat, lng);
				
				if(sb.isStarred()){
					Marker stop = googleMap.addMarker(new MarkerOptions().title("stop:" + sb.getAtco_code()).position(pos));
					stop.setIcon(BitmapDescriptorFactory.fromResource(sb.getIconId()));
					stop.setAnchor(0.5f, 0.5f);
					starStopMarkerList.add(stop);
					stopBeanAdapterList.add(sb);
					Log.i("JOEL", sb.getAtco_code());
				}
			}
			
			if (stopTabAdapter != null) {
				if(stopBeanAdapterList.size() == 0) {
					stopTabAdapter.setStarredCount(0);
				}
				stopTabAdapter.notifyDataSetChanged();
			}
			
			Log.e("JOEL", "starredStopMarkerList = " + stopMarkerList.size());
		}
	}

	/**
	 * Acts only while the bus tab is selected. BusTabAdapter needs the current location, so with
	 * no fix yet it calls itself again after 1.5 s until a fix arrives or the tab changes. With a
	 * fix, an empty bus list shows "No buses active", and otherwise the adapter is created once
	 * and then only notified.
	 */
	private void setBusListAdapter() {
		if (currentTab == 1) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Location currentLocation = googleMap.getMyLocation();
					Log.e("", "location = " + currentLocation);

					if (currentLocation != null) {
						if (busDetailBeanList.size() > 0) {
							if (busTabAdapter == null) {
								busTabAdapter = new BusTabAdapter(activity, busDetailBeanList, currentLocation);
								overlayList.setAdapter(busTabAdapter);
								overlayList.invalidate();
								overlayList.requestFocus();
							} else {
								busTabAdapter.notifyDataSetChanged();
								overlayList.setAdapter(busTabAdapter);
								overlayList.invalidate();
								overlayList.requestFocus();
							}
						} else {
							text.removeAll(text);
							text.add("No buses active");
							overlayList.setAdapter(downloadingBusesAdapter);
							downloadingBusesAdapter.notifyDataSetChanged();
						}
					} else {
						// Created inside the runOnUiThread runnable, so it posts the retry to the
						// main looper.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setBusListAdapter();
							}
						}, 1500);
					}
				}
			});
		}
	}

	/**
	 * Merges a bus response into busDetailBeanList and then refreshes the counts, list, markers
	 * and camera, all on the UI thread. A null list or a map that is not ready yet drops the
	 * response. Freshness is an absolute difference under 300 seconds, e.g. now 1000 with
	 * timestamp 750 gives 250 and the bus is kept, while timestamp 650 gives 350 and it is
	 * dropped. Timestamps must be decimal seconds, since Long.parseLong throws on anything else.
	 */
	@Override
	public void response(final ArrayList<BusDetailsBean> list, final String tag) {
		if(list == null) {
			return;
		}
		if(googleMap == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long currentTimestamp = System.currentTimeMillis()/1000;
				if (tag.equals("busLocation")) {
					for (Iterator<BusDetailsBean> i = list.iterator(); i.hasNext(); ) {
						BusDetailsBean nbean = i.next();
						long bnTime = Long.parseLong(nbean.getTimestamp());
						long bnDiff = Math.abs(currentTimestamp - bnTime);
						if(bnDiff < 300) {							
							// fresh location data
							busDetailBeanList.add(nbean);
						}
					}
				}
				else if (tag.equals("busUpdate")) {
			        // Prunes beans that have gone stale and their markers first. The index steps
			        // back after each removal so the element shifted into slot i is still checked.
			        for (int i = 0; i < busDetailBeanList.size(); i++) {
						BusDetailsBean bean = busDetailBeanList.get(i); 
						long bbTime = Long.parseLong(bean.getTimestamp());
						long unixTime = System.currentTimeMillis()/1000;
						long bbiDiff = Math.abs(bbTime - unixTime);
						if (bbiDiff >= 300) {
							String markerId = bean.getBusMarkerId(); 
							Marker busMarker = busMarkerList.get(markerId);
							busMarker.remove();
							busMarkerList.remove(markerId);
							busDetailBeanList.remove(i);
							i--;
							// bus location is too old
							Log.e("JOEL", "Removing old bus: " + bbiDiff + ", " + bean.getRegistration());
							// If the pruned bus was the tracked one, tracking stops and a dialog
							// says so. The break then ends pruning for this update, and any
							// remaining stale beans wait for the next one.
							if(trackedBean != null && bean.getRegistration().equalsIgnoreCase(trackedBean.getRegistration())) {
								promptView.stopTrackingBus();
								AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
								alertDialog.setTitle("Bus inactive");
								alertDialog.setMessage("Ths bus you were tracking is no longer active");
								alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								alertDialog.show();
								break;
							}
						}
			        }
			        // Merges by registration. A fresh match replaces the stored bean in place but
			        // keeps its marker id, a stale match is ignored and the old bean stays, and an
			        // unmatched registration is appended.
			        for (int i = 0; i < list.size(); i++) {
						boolean found = false;
						BusDetailsBean nbean = list.get(i);						
		            	for (int j = 0; j < busDetailBeanList.size(); j++) {
							BusDetailsBean bean = busDetailBeanList.get(j);
		            		if(nbean.getRegistration().equals(bean.getRegistration())) {
		            			long bnTime = Long.parseLong(nbean.getTimestamp());
								long bnDiff = Math.abs(currentTimestamp - bnTime);
								if(bnDiff < 300) {							
									// bus location is fresh
									Log.i("JOEL", Long.toString(bnDiff));
									
									String markerId = bean.getBusMarkerId();
									nbean.setBusMarkerId(markerId);
									// The carried-over marker id lets updateBusMarker move the
									// existing marker instead of adding a second one.
									busDetailBeanList.set(j, nbean);						
		            			
									if (trackedBean != null && trackedBean.getRegistration().equalsIgnoreCase(nbean.getRegistration())) {
				            			// A changed journey for the tracked registration ends
				            			// tracking. The break skips the position check, so
				            			// trackedBean keeps its old value.
				            			if(!trackedBean.getJourney().equalsIgnoreCase(nbean.getJourney())) {
											promptView.stopTrackingBus();
											AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
											alertDialog.setTitle("Bus inactive");
											alertDialog.setMessage("Ths bus you were tracking is no longer active");
											alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											alertDialog.show();
				            				found = true;
				            				break;
				            			}
										// A change in position resets the prompt's seconds
										// counter; an unchanged position leaves it running.
										if(trackedBean.getLatitude() != nbean.getLatitude() || trackedBean.getLongitude() != nbean.getLongitude()) {
											// the tracked bus has moved
											promptView.seconds = 0;
										}
			            				trackedBean = nbean;
			            			}
	            				}
								found = true;
            					break;
	    		            }
		            	}
		            	if(!found) {
		            		// New buses have no marker id yet, so updateBusMarker creates their
		            		// markers.
		            		busDetailBeanList.add(nbean);
		            	}
			        }
				}
				
				countActiveBuses();
				setBusListAdapter();
				
				// A full download adds markers for every bean; an update adds them only when none
				// exist yet, and otherwise moves the existing ones and creates any that are
				// missing.
				if (tag.equals("busLocation")) {
					addBusMarker();
				}
				else if (tag.equals("busUpdate")) {
					if (busMarkerList.size() == 0) {
						addBusMarker();
					} else {
						updateBusMarker();
					}
				}
				
				if (trackedBean != null) {
					// Follows the tracked bus by centring on busMarkerTobeTracked, which
					// updateBusMarker has just moved.
					LatLng newPosition = busMarkerTobeTracked.getPosition();
					CameraUpdate cu = CameraUpdateFactory.newLatLng(newPosition);
					if(googleMap != null) {
						googleMap.animateCamera(cu);
					}
				}
			}
		});
	}
	
	/**
	 * Beans with a marker id have their existing marker moved and its icon swapped to match the
	 * bearing; beans without one get a new marker, and its id is stored in both the bean and
	 * busMarkerList. The bearing must be an integer string.
	 */
	private void updateBusMarker() {
        for (int i = 0; i < busDetailBeanList.size(); i++) {
			BusDetailsBean b = busDetailBeanList.get(i); 
			String markerId = b.getBusMarkerId();
			double lat = b.getLatitude(); 
			double lng = b.getLongitude();
			String bearingText = b.getBearing();
			int bearing = Integer.parseInt(bearingText);
			LatLng latLng = new LatLng(lat, lng);
			if (markerId != null) {
				Marker busMarker = busMarkerList.get(markerId);
				busMarker.setPosition(latLng);
				busMarker.setAnchor(0.5f, 0.5f);
				busMarker.setIcon(BitmapDescriptorFactory.fromResource(resources.getIdentifier(getImageName(bearing), "drawable", activity.getPackageName())));
			}
			else {
				String reg = b.getRegistration();
				Marker m = googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromResource(resources.getIdentifier(getImageName(bearing), "drawable", activity.getPackageName()))).title("bus:" + reg).anchor(0.5f, 0.5f));
				String id = m.getId();
				b.setBusMarkerId(id);
				busMarkerList.put(id, m);
			}
		}
	}
	
	/**
	 * Fits the camera to every bus with 75 px padding over 400 ms. An empty list is skipped
	 * because building bounds with no points throws, and any exception from the camera update is
	 * printed rather than rethrown.
	 */
	public void zoomOnBuses() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (int i = 0; i < busDetailBeanList.size(); i++) {
			BusDetailsBean b = busDetailBeanList.get(i); 
			double lat = b.getLatitude(); 
			double lng = b.getLongitude();
			LatLng latLng = new LatLng(lat, lng);
			builder.include(latLng);
		}
		
		try {
			if(busDetailBeanList.size() > 0){
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 75), 400, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Adds one new marker for every bean, titled "bus:" plus the registration, and records its id
	 * both ways. The marker whose registration equals trackedRegistration starts hidden. It then
	 * fits the camera to all positions when there is at least one.
	 */
	private void addBusMarker() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < busDetailBeanList.size(); i++) {
			BusDetailsBean b = busDetailBeanList.get(i); 
			String reg = b.getRegistration();
			String bearingText = b.getBearing();
			double lat = b.getLatitude(); 
			double lng = b.getLongitude();
			LatLng latLng = new LatLng(lat, lng);
			builder.include(latLng);
			int bearing = Integer.parseInt(bearingText);
			Marker m = googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromResource(resources.getIdentifier(getImageName(bearing), "drawable", activity.getPackageName()))).title("bus:" + reg).anchor(0.5f, 0.5f));
			if(b.getRegistration() != null && b.getRegistration().equals(trackedRegistration)) {
				m.setVisible(false);
			}
			String id = m.getId();
			b.setBusMarkerId(id);
			busMarkerList.put(id, m);
		}
				
        try {
            if(busDetailBeanList.size()>0){
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 75));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }		
	}

	/**
	 * Flips the overlay: closing drops the map padding to zero and shows the open button, while
	 * opening restores the padding and hides the button. At zoom 10 or below it then fits all
	 * buses, e.g. from the zoom 7.67 overview.
	 */
	public void mapOverlayToggle() {		
		if (isOverlayOpen) {
			isOverlayOpen = !isOverlayOpen;
			closeOverlay.start();
			googleMap.setPadding(0, 0, 0, 0);
			openOverlayButton.setVisibility(View.VISIBLE);
		} else {
			isOverlayOpen = !isOverlayOpen;
			openOverlay.start();
			googleMap.setPadding(0, 0, 0, (int) (height/2.4));
			openOverlayButton.setVisibility(View.INVISIBLE);
		}
				
		Log.i("JOEL", Float.toString(googleMap.getCameraPosition().zoom));
		if(googleMap.getCameraPosition().zoom <= 10.0f) {
			zoomOnBuses();
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Clears the stop code so a map click leaves no stop selected in the prompt.
		promptView.atco_code = "";
		
		// The overlay toggles only when no prompt is open, or while a route is tracked.
		if(!promptView.isPromptOpen() || promptView.trackRoute){								
			mapOverlayToggle();
		}			

		// With nothing tracked, a map click restores the logo title bar and closes the prompt.
		if (trackedBean == null && !promptView.trackRoute) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setTitle("");
			actionBar.setSubtitle("");

			promptView.closePromptView(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Close the promptView
		if(trackedBean != null && !promptView.trackRoute){
			promptView.closePromptView(false);
		}
		
		switch (v.getId()) {
		case R.id.busTab:
			onBusTabClick();
			break;
		case R.id.stopTab:
			onStopTabClick();
			break;

		case R.id.routesTab:
			onRouteTabClick();
			break;
			
		case R.id.open_overlay_btn:
			mapOverlayToggle();
			break;
		}
	}

	/**
	 * Highlights the route tab and resets the other two. The adapter is created once with the star
	 * count known at that moment; later counts reach it through onRouteDbResponse.
	 */
	private void onRouteTabClick() {
		busTabView.setBackgroundResource(0);
		stopTabView.setBackgroundResource(0);
		routeTabView.setBackgroundResource(R.drawable.routetab_bg);
		routeTabView.setTextColor(Color.WHITE);
		stopTabView.setTextColor(getResources().getColor(R.color.actionbar_bg));
		busTabView.setTextColor(getResources().getColor(R.color.actionbar_bg));
		currentTab = 3;		
		promptView.setCurrentTab(currentTab);
		
		if(routeTabAdapter == null){
			routeTabAdapter = new RouteTabAdapter(activity, routeBeanList, starRouteCount);
		}
		
		overlayList.setAdapter(routeTabAdapter);
		overlayList.invalidate();
		overlayList.requestFocus();
	}

	/**
	 * Leaving route or bus tracking views clears the route lines and shows all bus markers again.
	 * The no-list adapter is used only when zoomed out to 17 or less with no starred stops.
	 */
	private void onStopTabClick() {
		busTabView.setBackgroundResource(0);
		stopTabView.setBackgroundResource(R.drawable.stoptab_bg);
		routeTabView.setBackgroundResource(0);
		stopTabView.setTextColor(Color.WHITE);
		busTabView.setTextColor(getResources().getColor(R.color.actionbar_bg));
		routeTabView.setTextColor(getResources().getColor(R.color.actionbar_bg));
		currentTab = 2;
		
		promptView.setCurrentTab(currentTab);
		removePolyline();
		showBusMarkers();
		
		if (zoomLevel <= 17 && starStopCount == 0) {
			if (stopTabNoListAdapter != null) {
				overlayList.setAdapter(stopTabNoListAdapter);
			}
		} else {
			setStopList();
		}		
	}

	/**
	 * BusTabAdapter is created only once a location fix exists; before that busTabAdapter stays
	 * null and the list is given a null adapter.
	 */
	private void onBusTabClick() {
		busTabView.setBackgroundResource(R.drawable.bustab_bg);
		stopTabView.setBackgroundResource(0);
		routeTabView.setBackgroundResource(0);
		busTabView.setTextColor(Color.WHITE);
		stopTabView.setTextColor(getResources().getColor(R.color.actionbar_bg));
		routeTabView.setTextColor(getResources().getColor(R.color.actionbar_bg));
		currentTab = 1;
		promptView.setCurrentTab(currentTab);		
		removePolyline();
		showBusMarkers();

		if (busTabAdapter == null) {
			Location currentLocation = googleMap.getMyLocation();

			if (currentLocation != null) {
				busTabAdapter = new BusTabAdapter(activity, busDetailBeanList, currentLocation);
			}
		}		
		overlayList.setAdapter(busTabAdapter);		
		overlayList.requestFocus();
		overlayList.invalidate();
	}

	/**
	 * Same lazy creation as the bus tab; without a location fix the adapter stays null. An
	 * existing adapter only gets the current star count and zoom.
	 */
	private void setStopList() {
		if (stopTabAdapter == null) {
			Location currentLocation = googleMap.getMyLocation();

			if (currentLocation != null) {
				stopTabAdapter = new StopTabAdapter(activity, stopBeanAdapterList, currentLocation, starStopCount, zoomLevel);
			}
		} else {

			stopTabAdapter.setStarredCount(starStopCount);
			stopTabAdapter.setZoomLevel(zoomLevel);
		}
		overlayList.setAdapter(stopTabAdapter);
	}

	/**
	 * The fields are set on the calling thread and the UI work is posted. With starred stops or
	 * zoom above 17 the existing stop adapter is refreshed; otherwise the stop tab shows the
	 * no-list adapter. Starred stop markers are rebuilt either way.
	 */
	@Override
	public void onStopDbResponse(final ArrayList<StopBean> stopBeanList, final int starredStopCount) {
		this.stopBeanList = stopBeanList;
		this.starStopCount = starredStopCount;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ((starStopCount > 0) || zoomLevel > 17) {
					if (stopTabAdapter != null) {
						stopTabAdapter.setZoomLevel(zoomLevel);
						stopTabAdapter.setStarredCount(starStopCount);
						stopTabAdapter.notifyDataSetChanged();
					}
				} else {
					if (currentTab == 2) {
						if (stopTabNoListAdapter != null) {
							stopTabNoListAdapter = new StopTabNoListAdapter(activity);
						}
						overlayList.setAdapter(stopTabNoListAdapter);
					}
				}
				updateVisibleStarStopMarker();
			}
		});
	}

	@Override
	public void onRouteDbResponse(ArrayList<RouteBean> updatedRouteBeanList, final int starRouteCount) {
		// Contents are replaced in place so RouteTabAdapter, which was given this list object,
		// sees the new routes.
		routeBeanList.removeAll(routeBeanList);
		routeBeanList.addAll(updatedRouteBeanList);
		this.starRouteCount = starRouteCount;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				countActiveBuses();
				if (routeTabAdapter != null) {
					routeTabAdapter.setStarRouteCount(MapTabFragment.this.starRouteCount);
					routeTabAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * For each route, counts the buses whose service equals the route code, ignoring case; e.g.
	 * routes "5" and "12" with buses on "5", "5" and "12A" give 2 and 0. The route adapter is then
	 * notified on the UI thread.
	 */
	private void countActiveBuses() {
		for (final RouteBean r : routeBeanList) {
			int count = 0;
			for (BusDetailsBean b : busDetailBeanList) {
				if (b.getService().equalsIgnoreCase(r.getCode())) {
					count++;
				}
			}
			r.setActiveBusesCount(count);
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (routeTabAdapter != null) {
					routeTabAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void zoomOnBus() {
		Log.e("JOEL", "zoomOnBus()");
		// busMarkerTobeTracked must already be set by a bus click; the camera centres on it at
		// zoom 14.5.
		LatLng busPosition = busMarkerTobeTracked.getPosition();
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(busPosition, 14.5f);
		googleMap.animateCamera(cu);
	}
	
	private void onBusTabItemClickListener(View view, int position, long id) {
		// The position indexes busDetailBeanList directly, because BusTabAdapter was built on that
		// same list.
		BusDetailsBean bean = busDetailBeanList.get(position);
		LatLng busPosition = new LatLng(bean.getLatitude(), bean.getLongitude());
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(busPosition, 14.5f);

		String busKey = bean.getBusMarkerId();
		// The clicked bus becomes the marker the camera follows in response.
		busMarkerTobeTracked = busMarkerList.get(busKey);
		
		removePolyline();
		promptView.setBus(bean);
		promptView.setCurrentTab(currentTab);
		String currentTrack = promptView.getCurrentTrack();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + bean.getLine() + " to " + bean.getJourneyDestination() + "</font>"));
		actionBar.setSubtitle(Html.fromHtml("<font color=\"#ffffff\">" + bean.getLocation() + "</font>"));
		// Toggles the overlay, which is open whenever its list is being clicked, so the map and
		// prompt become visible.
		mapOverlayToggle();

		// The prompt opens only when nothing is being tracked yet.
		if (currentTrack == null) {			
			promptView.openPromtView();
		} else {
			if (currentTrack.equals("track_bus")) {

			} else if (currentTrack.equals("trackRoute")) {
			}
		}		
		googleMap.animateCamera(cu);
	}
	
	private void onStopTabItemClickListener(View view, int position, long id) {
        StopBean stopBean;
        
        // The position indexes stopBeanAdapterList, the list given to StopTabAdapter and last
        // refilled by a marker method.
        stopBean = stopBeanAdapterList.get(position);	
        LatLng stopLocation = new LatLng(stopBean.getLatitude(), stopBean.getLongitude());	
        CameraUpdate cu = CameraUpdateFactory.newLatLng(stopLocation);
        actionBar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + stopBean.getName() +  "</font>"));
        actionBar.setDisplayShowHomeEnabled(false);        
        promptView.setAtco_code(stopBean.getAtco_code());
        promptView.setIsStarred(stopBean.isStarred());
        mapOverlayToggle();
        promptView.openPromtView();
        googleMap.animateCamera(cu);
		
	}

	private void onRouteTabItemClickListener(View view, int position, long id) {
		// Shows the progress dialog that routeCodeResponse or error later dismisses.
		showRouteMessage();
		RouteBean bean = routeBeanList.get(position);
		String route = bean.getCode();

		RequestBean requestBean = new RequestBean();
		requestBean.setRouteCode(route);
		requestBean.setStarred(bean.isStarred());
		// "routeCode" makes the result arrive in routeCodeResponse; the route's line text goes in
		// the intent extra.
		requestBean.setMethod("routeCode");
		requestBean.setNetworkResponse(this);
		promptView.busService = route;

		Singleton.getSingleton().setRequestBean(requestBean);
		Intent intent = new Intent(activity, NetworkCall.class);
		intent.putExtra("Line", bean.getLine());
		activity.startService(intent);
	}
	
	/**
	 * Removes every drawn route line from the map and empties the list, so later drawings start
	 * clean.
	 */
	public void removePolyline(){
		if(polyLineList != null){
			for(int i = 0; i < polyLineList.size(); i++){
				polyLineList.get(i).remove();
			}
			
			polyLineList.clear();
		}
	}
	
	/**
	 * Draws and tracks a whole route: it sets the prompt into route-tracking mode, hides buses on
	 * other services, draws one red polyline per inner list, closes the overlay and fits the
	 * camera to every point with 75 px padding. It expects activeProgressDialog to have been set
	 * by showRouteMessage.
	 */
	@Override
	public void routeTrackResponse(final ArrayList<ArrayList<RouteBean>> list, final String route, final String line, final boolean isStarred) {
		Log.e("", "routeTrackResponse");
		hideFavStops();
		activeProgressDialog.dismiss();
		if(list != null){
			promptView.setCurrentTrack("trackRoute");
			promptView.trackRoute = true;
			promptView.areWeTrackingAnyBus = true;
			trackedBean = null;
			promptView.setIsStarred(isStarred);
			promptView.setTextOnPromptView();
			promptView.openPromtView();

			// Hide all buses not on the tracked route while tracking
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Filters by promptView.busBean's service; when busBean is null nothing is
					// hidden and the returned list is empty.
					List<BusDetailsBean> buses = hideOtherBusesWhileTrackingBusRoute();
					for (BusDetailsBean b : buses) {
						AnalyticsCall.sendStartTracking(activity, b.getRegistration(), b.getJourney());
					}
				}
			});			

			// ***Draw expected route(s)***
			final ArrayList<PolylineOptions> polyOption = new ArrayList<PolylineOptions>();
			final LatLngBounds.Builder buider = new LatLngBounds.Builder();
			for (ArrayList<RouteBean> beans : list) {
				PolylineOptions options = new PolylineOptions();
				for (RouteBean bean : beans) {
					LatLng latLng = new LatLng(bean.getLatitude(), bean.getLongitude());
					options.add(latLng);
					buider.include(latLng);
				}
				options.color(Color.RED);
				options.width(5.0f);
				polyOption.add(options);
			}
			if(googleMap != null){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Hides every bus whose service differs from the route code and reports
						// each bus on the route as tracked.
						for (int i = 0; i < busDetailBeanList.size(); i++) {
							BusDetailsBean bean = busDetailBeanList.get(i);
							if (!bean.getService().equals(route)) {
								String busKey = bean.getBusMarkerId();
								Marker busMarker = busMarkerList.get(busKey);
								busMarker.setVisible(false);
							}
							else {
								AnalyticsCall.sendStartTracking(activity, bean.getRegistration(), bean.getJourney());
							}
						}

						// Old lines are removed just before the new ones are added, so only this
						// route's lines stay on the map.
						removePolyline();
						for (int i = 0; i < polyOption.size(); i++) {
							polyLineList.add(googleMap.addPolyline(polyOption.get(i)));
						}
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(buider.build(), 75);
						promptView.setRouteCode(route);
						
						// Closes the overlay so the whole route is visible.
						if (isOverlayOpen) {
							mapOverlayToggle();
						}
						
						DbHelper db = new DbHelper(activity);
						// The subtitle is the service description stored in the local database for
						// this route code.
						String description = db.getServiceDescription(route);
						actionBar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + line + "</font>"));
						actionBar.setSubtitle(Html.fromHtml("<font color=\"#ffffff\">" + description + "</font>"));
						actionBar.setDisplayShowHomeEnabled(false);
						googleMap.animateCamera(cu);
					}
				});
			}
		}
	}

	@Override
	public void error(final String error) {
		Log.i("JOEL", error);
		// The route progress dialog, if one was shown, is dismissed before the error dialog
		// appears.
		if(activeProgressDialog != null){
			activeProgressDialog.dismiss();
		}
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle("Network error");
				alertDialog.setMessage(error);
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
				    }
				});
				alertDialog.show();
			}
		});
	}

	public void showRouteMessage() {
		Log.e("JOEL", "SHOW ROUTE MESSAGE");
		// Indeterminate and not cancelable; it is stored so routeCodeResponse, routeTrackResponse,
		// onTrackBusResponse or error can dismiss it.
		activeProgressDialog = ProgressDialog.show(activity, "Downloading", "Downloading route", true, false);
	}

	/**
	 * Same flow as routeTrackResponse, but it clears the prompt's chosen bus first and draws 4 px
	 * lines.
	 */
	@Override
	public void routeCodeResponse(final ArrayList<ArrayList<RouteBean>> list, final String route, final String line, final boolean isStarred) {
		Log.e("", "routeCodeResponse");
		hideFavStops();
		activeProgressDialog.dismiss();
		if(list != null){
			promptView.setCurrentTrack("trackRoute");
			promptView.trackRoute = true;
			promptView.areWeTrackingAnyBus = true;
			trackedBean = null;
			// A route picked from the list has no bus: one chosen earlier, maybe on another
			// service, must not pick the buses shown and reported below.
			promptView.busBean = null;
			promptView.setIsStarred(isStarred);
			promptView.setTextOnPromptView();
			promptView.openPromtView();

			// Hide all buses not on the tracked route while tracking
			activity.runOnUiThread(new Runnable() {
				public void run() {
					List<BusDetailsBean> buses = hideOtherBusesWhileTrackingBusRoute();
					for (BusDetailsBean b : buses) {
						AnalyticsCall.sendStartTracking(activity, b.getRegistration(), b.getJourney());
					}
				}
			});			

			// ***Draw expected route(s)***
			final ArrayList<PolylineOptions> polyOption = new ArrayList<PolylineOptions>();
			final LatLngBounds.Builder buider = new LatLngBounds.Builder();
			for (ArrayList<RouteBean> beans : list) {
				PolylineOptions options = new PolylineOptions();
				for (RouteBean bean : beans) {
					LatLng latLng = new LatLng(bean.getLatitude(), bean.getLongitude());
					options.add(latLng);
					buider.include(latLng);
				}
				options.color(Color.RED);
				options.width(4.0f);
				polyOption.add(options);
			}
			if(googleMap != null){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < busDetailBeanList.size(); i++) {
							BusDetailsBean bean = busDetailBeanList.get(i);
							if (!bean.getService().equals(route)) {
								String busKey = bean.getBusMarkerId();
								Marker busMarker = busMarkerList.get(busKey);
								busMarker.setVisible(false);
							}
							else {
								AnalyticsCall.sendStartTracking(activity, bean.getRegistration(), bean.getJourney());
							}
						}

						removePolyline();
						for (int i = 0; i < polyOption.size(); i++) {
							polyLineList.add(googleMap.addPolyline(polyOption.get(i)));
						}
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(buider.build(), 75);
						promptView.setRouteCode(route);
						
						if (isOverlayOpen) {
							mapOverlayToggle();
						}
						
						DbHelper db = new DbHelper(activity);
						String description = db.getServiceDescription(route);
						actionBar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + line + "</font>"));
						actionBar.setSubtitle(Html.fromHtml("<font color=\"#ffffff\">" + description + "</font>"));
						actionBar.setDisplayShowHomeEnabled(false);
						googleMap.animateCamera(cu);
					}
				});
			}
		}
	}
	
	/**
	 * A support Fragment has no back-press callback of its own, so this public method forwards to
	 * promptView.
	 */
	public void onBackPressed() {
		promptView.onBackPressed();
	}

	/**
	 * With nothing tracked, a tap closes the overlay, centres on the marker, selects the matching
	 * bus or stop, switches to its tab and opens the prompt if no track is set. While tracking, it
	 * only centres the camera. Returning true consumes the event, so the map's default marker
	 * handling does not run.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (trackedBean == null && !promptView.trackRoute) {
			if (isOverlayOpen) {
				mapOverlayToggle();
			}
			LatLng latLng = marker.getPosition();
			CameraUpdate cu = CameraUpdateFactory.newLatLng(latLng);
			googleMap.animateCamera(cu);
			
			// Titles are "bus:" plus registration or "stop:" plus code, as set when the markers
			// were added; index 1 is read only for stops.
			String[] title = marker.getTitle().split(":");			
			String tag = title[0];
			
			if (tag.equals("bus")) {
				promptView.atco_code = "";
				
				String markerId = marker.getId();
				Iterator<BusDetailsBean> itr = busDetailBeanList.iterator();
				while (itr.hasNext()) {
					BusDetailsBean bean = itr.next();
					// A bus is matched by marker id, not by title, so its bean is found even if
					// two markers share a registration.
					if (bean.getBusMarkerId().equals(markerId)) {
						selectedMarker = marker;
						onBusTabClick();
						promptView.setBus(bean);
						busMarkerTobeTracked = marker;						
						actionBar.setDisplayShowHomeEnabled(false);
						actionBar.setDisplayUseLogoEnabled(false);
						actionBar.setDisplayHomeAsUpEnabled(false);
						actionBar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + bean.getLine() + " to " + bean.getJourneyDestination() + "</font>"));
						actionBar.setSubtitle(Html.fromHtml("<font color=\"#ffffff\">" + bean.getLocation() + "</font>"));
						break;
					}
				}
			} else if (tag.equals("stop")) {
				String atco_code = title[1];

				Iterator<StopBean> itr = stopBeanList.iterator();
				while (itr.hasNext()) {
					StopBean bean = itr.next();
					if (bean.getAtco_code().equals(atco_code)) {
						selectedMarker = marker;
						String name = bean.getName();
						String line = bean.getLine();
						actionBar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + name + "</font>"));
						actionBar.setSubtitle(Html.fromHtml("<font color=\"#ffffff\">" + line + "</font>"));
						actionBar.setDisplayShowHomeEnabled(false);
						onStopTabClick();
						promptView.setAtco_code(bean.getAtco_code());
						Log.e("", "isStarred = " + bean.isStarred());
						promptView.setIsStarred(bean.isStarred());
						break;
					}
				}
			}

			String currentTrack = promptView.getCurrentTrack();

			if (currentTrack == null) {
				promptView.openPromtView();
			} else {
				if (currentTrack.equals("track_bus")) {

				} else if (currentTrack.equals("trackRoute")) {
				}
			}
		}
		else {
			final CameraUpdate cam = CameraUpdateFactory.newLatLng(marker.getPosition());
			googleMap.animateCamera(cam);
		}
		return true;
	}
	
	/**
	 * One ListView serves all three tabs, so a row click is dispatched by currentTab to the
	 * handler for the adapter being shown.
	 */
	private class OverlayItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (currentTab) {
			case 1:
				onBusTabItemClickListener(view, position, id);
				break;
			case 2:
				onStopTabItemClickListener(view, position, id);				
				break;
			case 3:
				onRouteTabItemClickListener(view, position, id);
				break;
			}
		}		
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	    // A replaced map fragment stops refreshing, so its requests don't take the new one's place.
	    if (refreshTimer != null) {
	        refreshTimer.cancel();
	    }
	    try {
	        // Sets the support Fragment's private child fragment manager to null on detach; a
	        // missing or inaccessible field is rethrown as an unchecked exception.
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);

	    } catch (NoSuchFieldException e) {
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Maps a bearing to a marker drawable name in steps of 5. bearing / 5 is integer division, so
	 * it truncates before Math.round, e.g. 47 gives 9 * 5 = 45 and "marker_45", 3 gives
	 * "marker_0", and 360 also gives "marker_0". The -1 check comes first and returns
	 * "bus_marker".
	 */
	private String getImageName(int bearing) {
		int roundedBearing = Math.round(bearing/5) * 5;
		String imageName;			
		if(bearing == -1){
			imageName = "bus_marker";
		}else if(roundedBearing == 0 || roundedBearing == 360){
			imageName = "marker_0";
		}else{
			imageName ="marker_" + roundedBearing;
		}
		
		return imageName;
	}
	
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		// Not cancelable: the user must choose Yes, which opens the system location settings, or
		// No, which just closes the dialog.
		builder.setMessage( "Your GPS seems to be disabled, do you want to enable it?" ).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id ) {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id ) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	public void zoomInWhileTrackingBus() {
		if(busMarkerList != null){
			// Requires busMarkerTobeTracked to be set; the camera centres on it at zoom 14.5.
			LatLng latLng = busMarkerTobeTracked.getPosition();
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, 14.5f);
			googleMap.animateCamera(cu);
		}
	}

	/**
	 * Hides every bus marker except the tracked one, plus all visible-stop markers. The marker
	 * lookup is null-checked because a bean may not have a marker yet.
	 */
	public void hideOtherBusesWhileTrackingBus() {
		for (BusDetailsBean b : busDetailBeanList) {
			String busMarkerId = busMarkerTobeTracked.getId();
			String beanId = b.getBusMarkerId();					
				
			if (!busMarkerId.equals(beanId)) {
				Marker busMarker = busMarkerList.get(beanId);		
				if(busMarker != null){
					busMarker.setVisible(false);
				}
			}				
		}
		
		for (Marker m : stopMarkerList) {
			m.setVisible(false);
		}
	}
	
	/**
	 * Shows the buses on the same service as promptView.busBean, hides the others, and returns the
	 * shown beans so callers can report them. With busBean null it changes no bus marker and
	 * returns an empty list. Visible-stop markers are hidden in both cases.
	 */
	public List<BusDetailsBean> hideOtherBusesWhileTrackingBusRoute() {
		List<BusDetailsBean> buses = new ArrayList<BusDetailsBean>();
		for (BusDetailsBean b : busDetailBeanList) {
			String bService = b.getService();
			String bJourney = b.getJourney();
			String beanKey = b.getBusMarkerId();
			Marker busMarker = busMarkerList.get(beanKey);		
			
			if(promptView.busBean != null){
				if (!promptView.busBean.getService().equals(bService)) {
					if(busMarker != null){
						busMarker.setVisible(false);
					}
				} else {
					busMarker.setVisible(true);
					buses.add(b);
				}
			}
		}
		
		for (Marker m : stopMarkerList) {
			m.setVisible(false);
		}
		return buses;
	}

	public void resetZoom() {
		// Fixed overview camera at zoom 7.67; posted to the UI thread and skipped before the map
		// is ready.
		final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(52.800000000000000, -1.400000000000000), 7.67f);

		if(googleMap != null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					googleMap.animateCamera(cu);
				}
			});
		}
	}

	/**
	 * Draws a red 4 px line per inner list and keeps it in polyLineList so removePolyline can
	 * clear it later. A null list with "track_bus" shows a toast. Bounds are built and the camera
	 * fitted only for "trackRoute"; for "track_bus" the lines appear and the camera stays where it
	 * is.
	 */
	@Override
	public void onTrackBusResponse(final ArrayList<ArrayList<RouteBean>> routeBeanList, final String tag) {
		if(activeProgressDialog != null){
			activeProgressDialog.dismiss();
		}
				
		final ArrayList<PolylineOptions> polyOption = new ArrayList<PolylineOptions>();
		final LatLngBounds.Builder buider = new LatLngBounds.Builder();
		
		if(routeBeanList == null && tag.equals("track_bus")){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "We were unable to find a route for this bus", Toast.LENGTH_SHORT).show();					
				}
			});
		}
		
		if (routeBeanList != null) {
			for (ArrayList<RouteBean> beans : routeBeanList) {
				PolylineOptions options = new PolylineOptions();							
				for (RouteBean bean : beans) {
					LatLng latLng = new LatLng(bean.getLatitude(), bean.getLongitude());
					options.add(latLng);
				}
				
				options.color(Color.RED);
				options.width(4.0f);				
				polyOption.add(options);
			}
			
			if (tag.equals("trackRoute")) {
				for (ArrayList<RouteBean> beans : routeBeanList) {
					for (RouteBean bean : beans) {
						LatLng latLng = new LatLng(bean.getLatitude(), bean.getLongitude());
						buider.include(latLng);
					}
				}
			}
		}		
		
		if(googleMap != null){
			activity.runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					for (int i = 0; i < polyOption.size(); i++) {
						polyLineList.add(googleMap.addPolyline(polyOption.get(i)));
					}
					if (tag.equals("trackRoute")) {
						try {
							CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(buider.build(), 75);
							googleMap.animateCamera(cu);
						} catch (Exception e) {				
							e.printStackTrace();
						}
					}				
				}
			});
		}
	}
	
	@Override
	public void onDepartureResponse(ArrayList<DepartureBean> departureBeansList) {
	}
	
	@Override
	public void onVersionResponse(String version) {		
	}
}
