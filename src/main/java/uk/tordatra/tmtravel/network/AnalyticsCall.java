package uk.tordatra.tmtravel.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Sends the anonymous tracking data (which bus registration and journey is tracked, and when
 * tracking stops) to the web service. No personal data is sent: the only id is a random UUID made
 * once per install and kept in the default SharedPreferences, so a start and its stop can be
 * matched. Each call sends on a new thread, so it may be called from the UI thread.
 */
public class AnalyticsCall {

    private static final String TRACKING_URL = "https://www.busapp.example/api/v2/tracking/tmtl/";

    /**
     * Sends .../tracking/tmtl/start/{registration}/{journey}/{id}/, with the registration and
     * journey encoded as path segments, e.g. "AB12 CDE" becomes "AB12%20CDE".
     */
    public static void sendStartTracking(Context context, String registration, String journey) {
        send(TRACKING_URL + "start/" + encode(registration) + "/" + encode(journey) + "/"
                + getAnonymousId(context) + "/");
    }

    /**
     * Sends .../tracking/tmtl/stop/{id}/.
     */
    public static void sendStopTracking(Context context) {
        send(TRACKING_URL + "stop/" + getAnonymousId(context) + "/");
    }

    private static void send(final String url) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A failure is only logged; tracking data is not sent again.
                String response = NetworkConnection.getHitResponse(url);
                if (response.equalsIgnoreCase("UnsupportedEncodingException") || response.equalsIgnoreCase("ClientProtocolException") || response.equalsIgnoreCase("NetworkError") || response.equalsIgnoreCase("ParseException")) {
                    Log.e("", "tracking response error = " + response);
                }
            }
        });
        thread.start();
    }

    /**
     * Creates the id on the first call and returns the stored one after that.
     */
    private static synchronized String getAnonymousId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String id = preferences.getString("analytics_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("analytics_id", id).apply();
        }
        return id;
    }

    private static String encode(String segment) {
        try {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return segment;
        }
    }
}
