package uk.tordatra.tmtravel.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import uk.tordatra.tmtravel.callbacks.VersionResponse;

/**
 * Class to get the version from the server.
 * This class is interacting with the server to get the network response of the version and executes in spare thread
 */
public class VersionCall implements Runnable {

    private VersionResponse listener;
    private NetworkResponseParser parser;
    private Activity activity;

    /**
     * The activity is held so the error dialog can be built and shown on its UI thread.
     */
    public VersionCall(Activity activity, VersionResponse listener) {

        this.activity = activity;
        this.listener = listener;
        parser = new NetworkResponseParser();
    }

    /**
     * Method to show the error.
     */
    private void showError() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setTitle("Network error");
        alertDialog.setMessage("Please check your connection and relaunch the Bus Times app. This app will not function correctly without an active internet connection.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK ends the whole process, so the app closes once the user dismisses the
                        // dialog.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

        alertDialog.show();
    }

    /**
     * The method to check whether the internet is on and is called to perform a server interaction
     */
    @Override
    public void run() {

        // With no connection, only the dialog is shown. Neither versionResponse nor error is
        // called. The dialog must be posted to the UI thread because run() executes on a
        // background thread.
        if (!ConnectionStatus.isInternetOn(activity)) {

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    showError();
                }
            });


        } else {

            String response = NetworkConnection.getHitResponse("https://www.bus-api.example/api/v2/version/tmtl/");

            // The same four exception names mark a failed request. On failure the listener gets
            // that name through error(); otherwise it gets the parsed version array.
            if (!response.equalsIgnoreCase("UnsupportedEncodingException") && !response.equalsIgnoreCase("ClientProtocolException") && !response.equalsIgnoreCase("NetworkError") && !response.equalsIgnoreCase("ParseException")) {
                String[] versions = parser.getVersion(response);
                listener.versionResponse(versions);

            } else {
                Log.e("", "response error = " + response);
                listener.error(response);

            }

        }

    }
}
