/*
 * Listener for database reads: one callback receives the route list and the other the stop list,
 * each together with its count of starred entries.
 */
package uk.tordatra.tmtravel.callbacks;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.beans.StopBean;

public interface DbResponse {
    void onRouteDbResponse(ArrayList<RouteBean> routeList,
                           int starredRoutes);

    void onStopDbResponse(ArrayList<StopBean> stopBeanList,
                          int starredStopsCount);
}
