/*
 * Fetches and shows one timetable list. onCreateView reads the service code and options bean that
 * instanceOf stored in the arguments. fetchTimeTableData packs them into a RequestBean, puts that
 * bean in the Singleton with this fragment as its callback, and starts TimeTableNetworkCall. The
 * result arrives later in serviceFinalTimetableResponse or error, and both move to the UI thread
 * to hide the progress bar before they fill the list or show a toast. optionBean is kept as a
 * field because the response handler needs its stop codes for the header.
 */
package uk.tordatra.tmtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.tordatra.tmtravel.adapters.FinalTimetableAdater;
import uk.tordatra.tmtravel.beans.FinalTimetableBean;
import uk.tordatra.tmtravel.beans.RequestBean;
import uk.tordatra.tmtravel.beans.TimetableOptionsBean;
import uk.tordatra.tmtravel.callbacks.TimeTableNetworkResponse;
import uk.tordatra.tmtravel.database.DbHelper;
import uk.tordatra.tmtravel.network.TimeTableNetworkCall;
import uk.tordatra.tmtravel.utils.Singleton;

/**
 * Screen that lists the final timetable for one service between a chosen departure stop and a
 * chosen arrival stop. The request goes out through a started service, and results come back
 * through TimeTableNetworkResponse. Only the final-timetable callback and error do anything here.
 */
public class FinalTimetableFragment extends Fragment implements
		TimeTableNetworkResponse {

	/**
	 * Kept from the arguments so that the response handler can look up the departure and arrival
	 * stop names for the list header.
	 */
	private TimetableOptionsBean optionBean;
	private ProgressBar progressBar;
	private ListView listView;
	private Activity activity;
	
	/**
	 * Holds a copy of the latest response; the adapter itself is built from the callback's own
	 * list rather than from this copy.
	 */
	private ArrayList<FinalTimetableBean> finalTimetableBeanList = new ArrayList<FinalTimetableBean>();
	private FinalTimetableAdater finalTimetableAdapter;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		activity = getActivity();
		// The view is inflated without a parent, which is why the InflateParams lint warning is
		// suppressed; the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.final_timetable_fragment, null,
				false);
		listView = (ListView) view.findViewById(R.id.finalTimetableListView);
		progressBar = (ProgressBar) view
				.findViewById(R.id.progressOnFinalTimeTable);

		// Expects the two keys that instanceOf writes; a fragment created without them has null
		// arguments here.
		Bundle args = getArguments();
		String selectedService = args.getString("selectedService");
		optionBean = (TimetableOptionsBean) args.getSerializable("optionBean");
		fetchTimeTableData(selectedService, optionBean);
		return view;
	} 

	private void fetchTimeTableData(String selectedService,
			TimetableOptionsBean optionBean) {
		// The method string selects the final-timetable request; the direction, day and stop codes
		// all come from the options bean.
		RequestBean requestBean = new RequestBean();
		requestBean.setMethod("finalTimeTable");
		requestBean.setService_code(selectedService);
		requestBean.setService_direction(optionBean.getSelectedDirection());
		requestBean.setSelectedDay(optionBean.getSelectedDay());

		requestBean.setService_departure(optionBean.getDepartureCode());
		requestBean.setArrivalCode(optionBean.getArrivalCode());

		requestBean.setTimeTableNetworkResponse(this);
		// The Intent below carries no extras, so the request and this callback reach the service
		// only through the Singleton.
		Singleton.getSingleton().setRequestBean(requestBean);

		Intent intent = new Intent(activity, TimeTableNetworkCall.class);
		activity.startService(intent);
	}

	public static FinalTimetableFragment instanceOf(String selectedService,
			TimetableOptionsBean optionBean) {
		FinalTimetableFragment fragment = new FinalTimetableFragment();
		// A newly built fragment has no arguments yet, so this is normally null and a fresh Bundle
		// is used.
		Bundle bundle = fragment.getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putString("selectedService", selectedService);
		bundle.putSerializable("optionBean", optionBean);

		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void serviceDaysResponse(ArrayList<TimetableOptionsBean> dayList) {
	}

	@Override
	public void serviceDirectionResponse(
			ArrayList<TimetableOptionsBean> directionList) {
	}

	@Override
	public void serviceDepartureResponse(
			ArrayList<TimetableOptionsBean> departureList) {
	}

	@Override
	public void serviceArrivalResponse(
			ArrayList<TimetableOptionsBean> arrivalList) {
	}

	/**
	 * A failed request stops the progress bar and shows the failure name.
	 */
	@Override
	public void error(final String error) {
		// Callbacks may arrive off the main thread, so the view changes are posted to the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@SuppressLint("InflateParams")
	@Override
	public void serviceFinalTimetableResponse(
			final ArrayList<FinalTimetableBean> finalTimeTableList) {
		
		// Calling removeAll with the list itself empties it, so each response replaces the stored
		// results instead of adding to them.
		finalTimetableBeanList.removeAll(finalTimetableBeanList);
		finalTimetableBeanList.addAll(finalTimeTableList);
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.INVISIBLE);

				// add header here
				View header = activity.getLayoutInflater().inflate(
						R.layout.final_timetable_header, null, false);
				TextView departTextView = (TextView) header
						.findViewById(R.id.departsHeaderTextView);
				TextView arrivetextView = (TextView) header
						.findViewById(R.id.arrivesHeaderTextView);
				// The helper is opened only for the two stop-name lookups and is closed once the
				// adapter is in place.
				DbHelper dbHelper = new DbHelper(activity);
				departTextView.setText(dbHelper.getStopName(optionBean
						.getDepartureCode()));
				arrivetextView.setText(dbHelper.getStopName(optionBean
						.getArrivalCode()));
				// The header is added before setAdapter because older ListView versions accept
				// headers only before an adapter is set; the false flag keeps the header row
				// unselectable.
				listView.addHeaderView(header, null, false);

				finalTimetableAdapter = new FinalTimetableAdater(activity,
						finalTimeTableList);
				listView.setAdapter(finalTimetableAdapter);
				dbHelper.close();
			}
		});
	}
}
