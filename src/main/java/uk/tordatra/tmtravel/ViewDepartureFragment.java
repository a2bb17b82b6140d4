/*
 * Shows the departures for one stop in a pull-to-refresh list. getInstance stores the stop's
 * atco_code in the arguments bundle, and onCreateView reads it back, starts the spinner and calls
 * fetchDepartureData. That method puts a RequestBean into the shared Singleton, with this fragment
 * as its callback, and starts the NetworkCall service. The reply comes back through
 * onDepartureResponse, or through error. Either way the reply is posted to the UI thread, where
 * the spinner stops and the list gets a DepartureListAdapter or a NoDepartureAdapter.
 */
package uk.tordatra.tmtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import uk.tordatra.tmtravel.adapters.DepartureListAdapter;
import uk.tordatra.tmtravel.adapters.NoDepartureAdapter;
import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.beans.DepartureBean;
import uk.tordatra.tmtravel.beans.RequestBean;
import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.callbacks.NetworkResponse;
import uk.tordatra.tmtravel.network.NetworkCall;
import uk.tordatra.tmtravel.utils.Singleton;

public class ViewDepartureFragment extends Fragment implements NetworkResponse {

	private SwipeRefreshLayout refreshLayout;

	private ListView viewDepartureList;
	private String atco_code;
	private Activity activity;

	public ViewDepartureFragment() {
	}

	public static ViewDepartureFragment getInstance(String atco_code) {
		ViewDepartureFragment departureFragment = new ViewDepartureFragment();
		// The arguments of a newly constructed fragment are null, so a new Bundle is made here.
		// The code must be stored before the fragment is attached, because onCreateView reads it
		// back through getArguments().
		Bundle args = departureFragment.getArguments();

		if (args == null) {
			args = new Bundle();
		}

		args.putString("atco_code", atco_code);
		departureFragment.setArguments(args);
		return departureFragment;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Kept in a field: the replies and the delayed runnable below may come after the user has
		// left, when getActivity() returns null.
		activity = getActivity();
		View view = inflater.inflate(R.layout.view_departure, null, false);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.departure_swipe_refresh_layout);
		refreshLayout.setColorScheme(R.color.color_scheme1, R.color.color_scheme2, R.color.color_scheme3,
				R.color.color_scheme4);
		// This is posted to the view's message queue, not called directly, so it runs after the
		// view is attached. The spinner then stays on until onDepartureResponse turns it off.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		// A manual swipe does not fetch again. It only hides the spinner after 2000 ms, using the
		// activity kept in the field.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLayout.setRefreshing(false);
							}
						});
					}
				}, 2000);
			}
		});

		viewDepartureList = (ListView) view.findViewById(R.id.departureListView);

		// This requires that the fragment was made through getInstance. Otherwise getArguments()
		// is null and this line throws a NullPointerException.
		atco_code = getArguments().getString("atco_code");

		Log.e("", "view departures atco_code = " + atco_code);

		fetchDepartureData();

		return view;
	}

	/**
	 * The Intent carries no extras. The request, with this fragment as its NetworkResponse, is set
	 * on the Singleton before startService is called.
	 */
	private void fetchDepartureData() {
		RequestBean requestBean = new RequestBean();
		requestBean.setAtco_code(atco_code);
		requestBean.setMethod("view_departure");
		requestBean.setNetworkResponse(this);
		Singleton.getSingleton().setRequestBean(requestBean);

		Intent intent = new Intent(activity, NetworkCall.class);
		activity.startService(intent);
	}

	/**
	 * Only onDepartureResponse and error act here; the other callbacks are ignored. A failed
	 * request ends as an empty reply does: the spinner stops and the placeholder row shows.
	 */
	@Override
	public void error(String error) {
		onDepartureResponse(null);
	}

	@Override
	public void response(ArrayList<BusDetailsBean> busDetails, String tag) {
	}

	@Override
	public void routeCodeResponse(ArrayList<ArrayList<RouteBean>> routeList, String routeCode, String line,
			boolean isStarred) {
	}

	@Override
	public void routeTrackResponse(ArrayList<ArrayList<RouteBean>> routeList, String routeCode, String line,
			boolean isStarred) {
	}

	@Override
	public void onVersionResponse(String version) {
	}

	@Override
	public void onTrackBusResponse(ArrayList<ArrayList<RouteBean>> routeBeanList, String tag) {
	}

	@Override
	public void onDepartureResponse(final ArrayList<DepartureBean> departureBeans) {
		// A null list (from error) and an empty list take the same branch. runOnUiThread runs the
		// block at once when already on the UI thread, and posts it otherwise.
		if (departureBeans != null && departureBeans.size() > 0) {
			final DepartureListAdapter adapter = new DepartureListAdapter(activity, departureBeans);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(false);
					viewDepartureList.setAdapter(adapter);
				}
			});
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(false);
					viewDepartureList.setAdapter(new NoDepartureAdapter(activity));
				}
			});
		}
	}
}
