/*
 * Runs timetable lookups one intent at a time on the IntentService worker thread. Each intent
 * reads the current request from the shared Singleton, picks an endpoint by the request's method
 * name, fetches it with NetworkConnection, parses the body with NetworkResponseParser and hands
 * the list to the request's listener. The five methods form a chain in which each URL adds one
 * more path segment (day, direction, departure, arrival), so the request bean must already hold
 * every earlier choice. A fetch that fails comes back as one of four failure names and goes to the
 * listener's error() instead.
 */
package uk.tordatra.tmtravel.network;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.FinalTimetableBean;
import uk.tordatra.tmtravel.beans.RequestBean;
import uk.tordatra.tmtravel.beans.TimetableOptionsBean;
import uk.tordatra.tmtravel.callbacks.TimeTableNetworkResponse;
import uk.tordatra.tmtravel.utils.Singleton;

/**
 * Class to call the api's in the background.
 */
public class TimeTableNetworkCall extends IntentService {

    /**
     * Reassigned at the start of every intent and read only inside onHandleIntent, so no value
     * carries over from one request to the next.
     */
    private RequestBean requestBean;
    private TimeTableNetworkResponse listener;
    private NetworkResponseParser parser;

    /**
     * Android creates services through this no-argument constructor; the string names the worker
     * thread.
     */
    public TimeTableNetworkCall() {
        super("TimeTableNetworkCall");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent's own extras are never read: the caller must store the request bean in the
        // Singleton before starting the service, and whichever bean it holds when this intent is
        // handled is the one used.
        requestBean = Singleton.getSingleton().getRequestBean();
        listener = requestBean.getTimeTableNetworkResponse();
        parser = new NetworkResponseParser();

        // A null method throws here; a method matching none of the five names falls through every
        // branch and no callback is made.
        String tag = requestBean.getMethod();

        if (tag.equals("service_day")) {

            String response = NetworkConnection.getHitResponse("https://www.bus-api.example/api/v2/service-days/tmtl/" + requestBean.getService_code() + "/");

            // The body is compared, ignoring case, with the four failure names; anything else
            // counts as data.
            if (!response.equalsIgnoreCase("UnsupportedEncodingException") && !response.equalsIgnoreCase("ClientProtocolException") && !response.equalsIgnoreCase("NetworkError") && !response.equalsIgnoreCase("ParseException")) {
                ArrayList<TimetableOptionsBean> optionBeanList = parser.getServiceDay(response);
                // If the parser returns null, no callback is made and the caller gets no reply. On
                // the error branch below, the listener gets the failure name through error().
                if (optionBeanList != null) {
                    // Callbacks run on the worker thread, not the UI thread, so a listener that
                    // touches views must post to the UI thread itself.
                    listener.serviceDaysResponse(optionBeanList);
                }

            } else {
                Log.e("", "response error = " + response);
                listener.error(response);
            }

        } else if (tag.equals("service_direction")) {

            String service_code = requestBean.getService_code();
            String selectedDay = requestBean.getSelectedDay();

            // For example, service code X and day mon give .../service-directions/tmtl/X/mon/.
            String response = NetworkConnection.getHitResponse("https://www.bus-api.example/api/v2/service-directions/tmtl/" + service_code + "/" + selectedDay + "/");

            if (!response.equalsIgnoreCase("UnsupportedEncodingException") && !response.equalsIgnoreCase("ClientProtocolException") && !response.equalsIgnoreCase("NetworkError") && !response.equalsIgnoreCase("ParseException")) {

                // Unlike the day lookup, the parser here receives the chosen day along with the
                // body.
                ArrayList<TimetableOptionsBean> optionBeanList = parser.getServiceDirection(response, selectedDay);
                if (optionBeanList != null) {
                    listener.serviceDirectionResponse(optionBeanList);
                }

            } else {
                Log.e("", "response error = " + response);
                listener.error(response);
            }

        } else if (tag.equals("service_departure")) {

            String service_code = requestBean.getService_code();
            String selectedDay = requestBean.getSelectedDay();
            String selectedDirection = requestBean.getService_direction();

            // Extends the direction URL with the chosen direction, e.g.
            // .../service-departures/tmtl/X/mon/D/.
            String response = NetworkConnection.getHitResponse("https://www.bus-api.example/api/v2/service-departures/tmtl/" + service_code + "/" + selectedDay + "/" + selectedDirection + "/");

            if (!response.equalsIgnoreCase("UnsupportedEncodingException") && !response.equalsIgnoreCase("ClientProtocolException") && !response.equalsIgnoreCase("NetworkError") && !response.equalsIgnoreCase("ParseException")) {

                ArrayList<TimetableOptionsBean> optionBeanList = parser.getServiceDeparture(response, selectedDay, selectedDirection);
                if (optionBeanList != null) {
                    listener.serviceDepartureResponse(optionBeanList);
                }

            } else {
                Log.e("", "response error = " + response);
                listener.error(response);
            }

        } else if (tag.equals("service_arrival")) {

            String service_code = requestBean.getService_code();
            String selectedDay = requestBean.getSelectedDay();
            String selectedDirection = requestBean.getService_direction();
            String selectedDeparture = requestBean.getService_departure();


            // Five path segments: service, day, direction, departure, and a trailing slash after
            // the departure.
            String url = "https://www.bus-api.example/api/v2/service-arrivals/tmtl/" + service_code + "/" + selectedDay + "/" + selectedDirection + "/" + selectedDeparture + "/";
            String response = NetworkConnection.getHitResponse(url);
            // Logged after the fetch has already returned, so it appears even when the request
            // failed.
            Log.e("", "url = " + url);

            if (!response.equalsIgnoreCase("UnsupportedEncodingException") && !response.equalsIgnoreCase("ClientProtocolException") && !response.equalsIgnoreCase("NetworkError") && !response.equalsIgnoreCase("ParseException")) {
                ArrayList<TimetableOptionsBean> optionBeanList = parser.getServiceArrival(response, selectedDay, selectedDirection, selectedDeparture);
                if (optionBeanList != null) {
                    listener.serviceArrivalResponse(optionBeanList);
                }

            } else {
                Log.e("", "response error = " + response);
                listener.error(response);
            }

        } else if (tag.equals("finalTimeTable")) {

            // get the mandatory parameters from the request bean
            String service_code = requestBean.getService_code();
            String selectedDay = requestBean.getSelectedDay();
            String selectedDirection = requestBean.getService_direction();
            String selectedDeparture = requestBean.getService_departure();
            String selectedArrival = requestBean.getArrivalCode();

            // Uses the arrival code as the last segment, so getArrivalCode() must be set before
            // this method is requested.
            String url = "https://www.bus-api.example/api/v2/timetable/tmtl/" + service_code + "/" + selectedDay + "/" + selectedDirection + "/" + selectedDeparture + "/" + selectedArrival + "/";
            Log.e("final timetable", url);


            String response = NetworkConnection.getHitResponse(url);

            if (!response.equalsIgnoreCase("UnsupportedEncodingException") && !response.equalsIgnoreCase("ClientProtocolException") && !response.equalsIgnoreCase("NetworkError") && !response.equalsIgnoreCase("ParseException")) {
                ArrayList<FinalTimetableBean> finalBeanList = parser.getFinalTimeTable(response);

                // Unlike the other four branches, the parsed list goes to the listener without a
                // null check.
                listener.serviceFinalTimetableResponse(finalBeanList);
            } else {
                Log.e("", "response error = " + response);
                listener.error(response);
            }

        }

    }
}
