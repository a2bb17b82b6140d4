/*
 * Listener for network results. It covers an error message, route lists grouped as lists of lists
 * for a route code or a tracked route, departures, a version string, bus details with a tag, and
 * tracked-bus routes. Implementers must supply every method, because none has a default body.
 */
package uk.tordatra.tmtravel.callbacks;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.beans.DepartureBean;
import uk.tordatra.tmtravel.beans.RouteBean;

public interface NetworkResponse {
    void error(String errorMsg);

    void routeCodeResponse(ArrayList<ArrayList<RouteBean>> routeList,
                           String routeCode, String line, boolean isStarred);

    void routeTrackResponse(ArrayList<ArrayList<RouteBean>> routeList,
                            String routeCode, String line, boolean isStarred);

    void onDepartureResponse(ArrayList<DepartureBean> departureBeans);

    void onVersionResponse(String version);

    void response(ArrayList<BusDetailsBean> busDetails, String tag);

    void onTrackBusResponse(ArrayList<ArrayList<RouteBean>> routeBeanList, String tag);

}
