/*
 * Listener handed a list of UpdateBean entries in a single callback.
 */
package uk.tordatra.tmtravel.callbacks;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.UpdateBean;

public interface UpdateDbResponse {
    void onUpdateDbResponse(ArrayList<UpdateBean> updateBeanArrayList);
}
