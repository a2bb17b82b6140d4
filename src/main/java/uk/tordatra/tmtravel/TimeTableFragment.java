/*
 * Shows the list of bus services in the timetable screen and refreshes the timetable data when the
 * user pulls down. ServiceDbLoader fills the list through timetableDbResponse, and a tapped row
 * opens TimetableQuestionFragment for that service. A pull starts VersionCall off the UI thread.
 * versionResponse then either starts a timetable download or stops the spinner, and
 * onTimeTableUpdate or error stop it later.
 */
package uk.tordatra.tmtravel;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.tordatra.tmtravel.adapters.TimetableAdapter;
import uk.tordatra.tmtravel.beans.ServiceBean;
import uk.tordatra.tmtravel.callbacks.TimetableDbResponse;
import uk.tordatra.tmtravel.callbacks.VersionResponse;
import uk.tordatra.tmtravel.callbacks.VersionUpdateResonse;
import uk.tordatra.tmtravel.database.DbHelper;
import uk.tordatra.tmtravel.database.ServiceDbLoader;
import uk.tordatra.tmtravel.network.VersionCall;
import uk.tordatra.tmtravel.network.VersionUpdateCall;

/**
 * 
 * <code><pre>
 * CLASS:
 * Contains logic of timetable fragment.
 * 
 * RESPONSIBILITIES:
 * Lists the services from the database, refreshes the timetable data on
 * pull to refresh and opens the timetable questions for a chosen service.
 * </pre></code>
 */
public class TimeTableFragment extends Fragment implements TimetableDbResponse, VersionResponse, VersionUpdateResonse {

	private ActionBarActivity activity;
	private ListView timetableList;
	private ArrayList<ServiceBean> serviceBeanList = new ArrayList<ServiceBean>();
	private DbHelper dbHelper;
	private SwipeRefreshLayout refreshLayout;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (ActionBarActivity) getActivity();
		dbHelper = new DbHelper(activity);
		// The layout is inflated with no parent, and the framework attaches the returned view to
		// the container.
		View view = inflater.inflate(R.layout.timetable_fragment, null, false);
		timetableList = (ListView) view.findViewById(R.id.timetableListView);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.timetable_swipe_refresh_layout);
		refreshLayout.setColorScheme(R.color.color_scheme1, R.color.color_scheme2, R.color.color_scheme3,
				R.color.color_scheme4);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The version check runs off the UI thread. The spinner stops in
				// onTimeTableUpdate, in versionResponse when nothing needs downloading, or in
				// error.
				Thread thread = new Thread(new VersionCall(activity, TimeTableFragment.this));
				thread.start();
			}
		});

		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setSubtitle("");
		actionBar.setDisplayShowHomeEnabled(true);

		// Loading happens in the loader; the list stays empty until timetableDbResponse delivers
		// the services.
		ServiceDbLoader dbLoader = new ServiceDbLoader(activity, this);
		dbLoader.start();
		return view;

	}

	@Override
	public void timetableDbResponse(ArrayList<ServiceBean> serviceBeanList) {
		// The field list is emptied and refilled rather than replaced, because the click listener
		// below reads rows by position from this field.
		this.serviceBeanList.removeAll(this.serviceBeanList);
		this.serviceBeanList.addAll(serviceBeanList);
		TimetableAdapter adapter = new TimetableAdapter(activity, serviceBeanList);
		timetableList.setAdapter(adapter);
		timetableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the field list, which holds the same services the adapter
				// was given, in the same order.
				ServiceBean serviceBean = TimeTableFragment.this.serviceBeanList.get(position);
				FragmentManager fragmentManager = TimeTableFragment.this.getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.add(R.id.fragmentContainer, TimetableQuestionFragment.instanceOf(serviceBean),
						"timetablequestion_fragment");
				ft.addToBackStack("timetablequestion_fragment");
				ft.commit();

			}
		});
	}

	@Override
	public void onTimeTableUpdate() {
		// The spinner is a view, so stopping it is posted to the UI thread when the callback comes
		// from the download thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	public void onUpdateUpdates() {
	}

	@Override
	public void error(final String error) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshLayout.setRefreshing(false);
				// The error text from the version call is shown to the user after the spinner
				// stops.
				Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void versionResponse(String[] respose) {
		// Only the first response entry, the timetable version, is compared with the stored "tnds"
		// version; the updates version is ignored on this screen.
		String db_tnds = dbHelper.getVersion("tnds");
		// Timetable version differs from the stored one, so download the timetable data
		if (!respose[0].equals(db_tnds)) {
			Thread thread = new Thread(new VersionUpdateCall(this, dbHelper, "timetable_version", respose[0], null,
					null));
			thread.start();
		} else
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refreshLayout.setRefreshing(false);

				}
			});

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each onCreateView opens a new helper, so this one is closed with its view.
		dbHelper.close();
	}

}
