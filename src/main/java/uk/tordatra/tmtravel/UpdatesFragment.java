/*
 * Shows a list of updates filled by UpdateDbLoader, with pull-to-refresh and a detail screen for
 * each entry. On creation it clears the action bar titles, binds UpdateListAdapter to
 * updateBeanList and starts a loader. The loader's onUpdateDbResponse callback replaces the list
 * contents on the UI thread. A refresh sends an "update_version" request through the Singleton to
 * NetworkCall. Its onVersionResponse reply reloads the list and stops the spinner, while error
 * stops the spinner and shows the message. The other NetworkResponse callbacks are empty.
 */
package uk.tordatra.tmtravel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import uk.tordatra.tmtravel.adapters.UpdateListAdapter;
import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.beans.DepartureBean;
import uk.tordatra.tmtravel.beans.RequestBean;
import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.beans.UpdateBean;
import uk.tordatra.tmtravel.callbacks.NetworkResponse;
import uk.tordatra.tmtravel.callbacks.UpdateDbResponse;
import uk.tordatra.tmtravel.database.UpdateDbLoader;
import uk.tordatra.tmtravel.network.NetworkCall;
import uk.tordatra.tmtravel.utils.Singleton;

public class UpdatesFragment extends Fragment implements UpdateDbResponse,NetworkResponse{

    private UpdateListAdapter updateListAdapter;
    /**
     * The adapter holds this same object, so its contents are replaced in place and the field is
     * never reassigned.
     */
    private ArrayList<UpdateBean> updateBeanList = new ArrayList<UpdateBean>();
    private ListView updatesListView;
    private ActionBarActivity activity;
    private SwipeRefreshLayout refreshLayout;


    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.updates_fragment,null,false);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.updates_swipe_refresh_layout);
        // Each argument is a color resource id for the spinner's colours.
        refreshLayout.setColorScheme(R.color.color_scheme1,R.color.color_scheme2,R.color.color_scheme3,R.color.color_scheme4);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The reply comes back to this fragment through onVersionResponse or error, both
                // of which stop the spinner.
                RequestBean requestBean = new RequestBean();
                requestBean.setMethod("update_version");
                requestBean.setNetworkResponse(UpdatesFragment.this);
                Singleton.getSingleton().setRequestBean(requestBean);
                if(activity == null){

                    activity = (ActionBarActivity)getActivity();
                }
                Intent intent = new Intent(activity, NetworkCall.class);
                activity.startService(intent);
            }
        });

        // The host must be an ActionBarActivity, or this cast throws ClassCastException.
        activity = (ActionBarActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setSubtitle("");
        actionBar.setDisplayShowHomeEnabled(true);

        updatesListView = (ListView) view.findViewById(R.id.updates_listView);
        updateListAdapter = new UpdateListAdapter(updateBeanList,activity);
        updatesListView.setAdapter(updateListAdapter);
        // The first fill of the list comes back through onUpdateDbResponse.
        new UpdateDbLoader(this, activity).start();
        updatesListView.setOnItemClickListener(new UpdateListItemClickListener());

        return view;
    }

    private class UpdateListItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // No header views are added to this list, so the click position indexes updateBeanList
            // directly.
            UpdateBean updateBean = updateBeanList.get(position);
            String title = updateBean.getTitle();
            String content = updateBean.getBody();
            UpdateContentDescriptionFragment fragment = UpdateContentDescriptionFragment.newInstance(title, content);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.fragmentContainer, fragment, "update_description");
            ft.addToBackStack(null);
            ft.commit();
            // Records the shown fragment's tag in the Singleton, under the same tag used for the
            // transaction.
            Singleton.getSingleton().setCurrentFragmentTag(activity,"update_description");
        }
    }

    /**
     * A failed refresh stops the spinner and shows the error.
     */
    @Override
    public void error(final String error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                refreshLayout.setRefreshing(false);
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
        });
    }



    @Override
    public void onDetach() {
        super.onDetach();

        // Clear the support library's child fragment manager so a stale one is not reused after detaching
        try {
            // The support Fragment field is looked up by name; a missing field or denied access is
            // rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpdateDbResponse(final ArrayList<UpdateBean> updateBeanList) {

        // The adapter's list is changed on the UI thread only, together with its notify, so the
        // list view never sees it change between layouts.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // removeAll of the list itself empties it. The qualified name is needed because
                // the parameter shadows the field.
                UpdatesFragment.this.updateBeanList.removeAll(UpdatesFragment.this.updateBeanList);
                UpdatesFragment.this.updateBeanList.addAll(updateBeanList);
                if (updateListAdapter != null) {

                    updateListAdapter.notifyDataSetChanged();
                }
            }
        });

    }


    /**
     * This and the following empty callbacks are required by NetworkResponse; this screen uses
     * only onVersionResponse and error.
     */
    @Override
    public void response(ArrayList<BusDetailsBean> list, String tag) {

    }

    @Override
    public void onTrackBusResponse(ArrayList<ArrayList<RouteBean>> routeBeanList, String tag) {

    }

    @Override
    public void routeCodeResponse(ArrayList<ArrayList<RouteBean>> routeBeanList,
                                  String routeCode, String line, boolean isStarred) {

    }

    @Override
    public void onDepartureResponse(ArrayList<DepartureBean> departureBeansList) {

    }

    @Override
    public void routeTrackResponse(ArrayList<ArrayList<RouteBean>> routeBeanList,
                                   String routeCode, String line, boolean isStarred) {

    }

    @Override
    public void onVersionResponse(String versionDate) {
        Log.e("","version response = " + versionDate);
        // After the version reply the list is reloaded by a new loader, and the spinner is stopped
        // on the UI thread.
        new UpdateDbLoader(this, activity).start();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                refreshLayout.setRefreshing(false);
            }
        });
    }
}
