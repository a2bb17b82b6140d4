/*
 * Carries the inputs of one request together with the listeners meant to receive its outcome: a
 * method string, route and stop codes, a tracking URL, a starred flag, and timetable choices for
 * day, direction, departure and arrival. It also holds one NetworkResponse listener and one
 * TimeTableNetworkResponse listener. Every accessor reads or writes its field directly, with no
 * checks and no copies, so any field may be null and a later setter call simply overwrites an
 * earlier one.
 */
package uk.tordatra.tmtravel.beans;

import uk.tordatra.tmtravel.callbacks.NetworkResponse;
import uk.tordatra.tmtravel.callbacks.TimeTableNetworkResponse;

public class RequestBean {
    private String method;
    private String routeCode;
    private String trackBusUrl;
    /**
     * Starts false. isStarred and setStarred read and write it under the boolean getter naming,
     * not as getIsStarred.
     */
    private boolean isStarred;
    private String atco_code;
    private String service_code;
    /**
     * The two listener fields sit side by side, and the bean never calls either of them. It only
     * holds them for whatever code runs the request.
     */
    private NetworkResponse networkResponse;
    private TimeTableNetworkResponse timeTableNetworkResponse;
    private String service_direction;
    /**
     * The timetable selections are plain strings. Nothing here ties selectedDay,
     * service_direction, service_departure and arrivalCode together or checks that they are filled
     * in any order.
     */
    private String selectedDay;
    private String service_departure;
    private String arrivalCode;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public NetworkResponse getNetworkResponse() {
        return networkResponse;
    }

    public void setNetworkResponse(NetworkResponse networkResponse) {
        this.networkResponse = networkResponse;
    }

    public String getRouteCode() {
        return routeCode;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public String getTrackBusUrl() {
        return trackBusUrl;
    }

    public void setTrackBusUrl(String trackBusUrl) {
        this.trackBusUrl = trackBusUrl;
    }

    public boolean isStarred() {
        return isStarred;
    }

    public void setStarred(boolean isStarred) {
        this.isStarred = isStarred;
    }

    public String getAtco_code() {
        return atco_code;
    }

    public void setAtco_code(String atco_code) {
        this.atco_code = atco_code;
    }

    public String getService_code() {
        return service_code;
    }

    public void setService_code(String service_code) {
        this.service_code = service_code;
    }

    public TimeTableNetworkResponse getTimeTableNetworkResponse() {
        return timeTableNetworkResponse;
    }

    public void setTimeTableNetworkResponse(
            TimeTableNetworkResponse timeTableNetworkResponse) {
        this.timeTableNetworkResponse = timeTableNetworkResponse;
    }

    public String getService_direction() {
        return service_direction;
    }

    public void setService_direction(String service_direction) {
        this.service_direction = service_direction;
    }

    public String getSelectedDay() {
        return selectedDay;
    }

    public void setSelectedDay(String selectedDay) {
        this.selectedDay = selectedDay;
    }

    public String getService_departure() {
        return service_departure;
    }

    public void setService_departure(String service_departure) {
        this.service_departure = service_departure;
    }

    public String getArrivalCode() {
        return arrivalCode;
    }

    public void setArrivalCode(String arrivalCode) {
        this.arrivalCode = arrivalCode;
    }


}
