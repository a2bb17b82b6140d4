/*
 * Refreshes the local database from the server on a background thread, choosing its work by tag:
 * timetable_version downloads services and then stops, while update_version downloads updates.
 * Each download is parsed with NetworkResponseParser, written through DbHelper, and followed by a
 * timestamp write for that data set. Progress text is posted to the splash TextView on the UI
 * thread when an activity is given. The listener gets error() for each failed download and a
 * completion callback at the end of its branch, whether or not the downloads succeeded.
 */
package uk.tordatra.tmtravel.network;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.ServiceBean;
import uk.tordatra.tmtravel.beans.StopBean;
import uk.tordatra.tmtravel.beans.UpdateBean;
import uk.tordatra.tmtravel.callbacks.VersionUpdateResonse;
import uk.tordatra.tmtravel.database.DbHelper;

/**
 * Class to update the time table version.
 * This class is interacting with the server to get the network response of the update and executes in spare thread
 */

public class VersionUpdateCall implements Runnable {

    private VersionUpdateResonse listener;
    private DbHelper dbHelper;
    private NetworkResponseParser parser;
    /**
     * Written only from Runnables posted to the UI thread, since run() executes on a background
     * thread.
     */
    public TextView splashTextView;
    private String tag;
    /**
     * Supplied by the caller and stored in the database only after the matching download has been
     * written.
     */
    public String timestamp;

    /**
     * When null, every splash text update is skipped, including the connection error message.
     */
    public Activity activity;

    public VersionUpdateCall(VersionUpdateResonse listener, DbHelper dbHelper, String tag, String timestamp, Activity activity, TextView splashTextView) {
        this.listener = listener;
        this.timestamp = timestamp;
        this.parser = new NetworkResponseParser();
        this.tag = tag;
        this.dbHelper = dbHelper;
        this.splashTextView = splashTextView;
        this.activity = activity;


    }

    /**
     * Shows a connection failure message on the splash text.
     */
    private void showConnectionError() {
        Log.e("", "Called show conn error");
        // With no activity, a failure is only logged here; the listener still hears about it
        // through error().
        if (activity != null) {

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    splashTextView.setText("Failed to connect. Please check your internet connection or try again later.");
                }
            });

        }
    }


    @Override
    public void run() {
        // A null tag throws here; an unknown tag does nothing and calls no listener method.
        if (tag.equals("timetable_version")) {

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        splashTextView.setText("Downloading timetable...");

                    }
                });
            }

            String response = NetworkConnection.getHitResponse("https://www.bus-api.example/api/v2/services/tmtl/");
            // Records whether the services half succeeded, because the stops half below runs
            // regardless of it.
            boolean servicesStored = false;

            if (!response.equalsIgnoreCase("UnsupportedEncodingException") && !response.equalsIgnoreCase("ClientProtocolException") && !response.equalsIgnoreCase("NetworkError") && !response.equalsIgnoreCase("ParseException")) {

                ArrayList<ServiceBean> serviceBeanList = parser.getUpdatedService(response);
                dbHelper.updateService(serviceBeanList);

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            splashTextView.setText("Updating database...");

                        }
                    });
                }


                // The timestamp is stored under 'tnds' only once the stops are stored too, so a
                // failed half is downloaded again at the next check.
                servicesStored = true;
            } else {

                Log.e("", "response error = " + response);
                listener.error(response);
                // Because the stops download follows, the error text shown here is replaced by
                // Downloading stops... posted next, and a second error() may follow if stops also
                // fail.
                showConnectionError();


            }

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        splashTextView.setText("Downloading stops...");

                    }
                });
            }
            // The response variable is reused; the services body is no longer needed once it has
            // been parsed and stored.
            response = NetworkConnection.getHitResponse("https://www.bus-api.example/api/v2/stops/tmtl/");

            if (!response.equalsIgnoreCase("UnsupportedEncodingException") && !response.equalsIgnoreCase("ClientProtocolException") && !response.equalsIgnoreCase("NetworkError") && !response.equalsIgnoreCase("ParseException")) {


                Log.e("", "Else got stops");
                ArrayList<StopBean> stopBeans = parser.getUpdatedStop(response);
                Log.e("", "array list stop beans");
                dbHelper.updateStop(stopBeans);
                Log.e("", "db helper update stop");

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            splashTextView.setText("Updating database...");

                        }
                    });
                }

                // Passed with its single quotes included.
                if (servicesStored) {
                    dbHelper.updateTimeStamp(timestamp, "'tnds'");
                }
            } else {
                // Unlike the services branch, the message is shown before the listener is told.
                showConnectionError();
                Log.e("", "response error = " + response);
                listener.error(response);

            }


            // Reached after both halves, whatever their outcome, so it signals completion rather
            // than success.
            listener.onTimeTableUpdate();

        } else if (tag.equals("update_version")) {

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        splashTextView.setText("Downloading updates...");

                    }
                });
            }

            String response = NetworkConnection.getHitResponse("https://www.bus-api.example/api/v2/updates/tmtl/");


            if (!response.equalsIgnoreCase("UnsupportedEncodingException") && !response.equalsIgnoreCase("ClientProtocolException") && !response.equalsIgnoreCase("NetworkError") && !response.equalsIgnoreCase("ParseException")) {

                ArrayList<UpdateBean> updateBeans = parser.getNewUpdate(response);
                dbHelper.insertUpdate(updateBeans);

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            splashTextView.setText("Updating database...");

                        }
                    });
                }

                // Written only after insertUpdate returns; on a failed download the stored updates
                // timestamp is left as it was.
                dbHelper.updateTimeStamp(timestamp, "'updates'");
            } else {
                Log.e("", "response error = " + response);
                listener.error(response);
                showConnectionError();

            }
            // Called on both the success and the failure path of this branch.
            listener.onUpdateUpdates();

        }

    }
}
