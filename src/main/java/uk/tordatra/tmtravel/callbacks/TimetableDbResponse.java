/*
 * Listener handed a list of ServiceBean rows in a single callback.
 */
package uk.tordatra.tmtravel.callbacks;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.ServiceBean;

public interface TimetableDbResponse {
    void timetableDbResponse(ArrayList<ServiceBean> serviceData);
}
