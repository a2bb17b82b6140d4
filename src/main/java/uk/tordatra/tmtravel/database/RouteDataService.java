/*
 * Reads all routes and the starred-route count on the IntentService worker thread and hands both
 * to the DbResponse held by Singleton. A fresh DbHelper is built for each intent, and the starred
 * routes are the first starCount entries of the list.
 */
package uk.tordatra.tmtravel.database;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.callbacks.DbResponse;
import uk.tordatra.tmtravel.utils.Singleton;

public class RouteDataService extends IntentService {
    private DbResponse response;

    public RouteDataService() {
        super("RouteDataService");
    }

    @Override
    protected void onHandleIntent(Intent rIntent) {
        response = Singleton.getSingleton().getDbResponse();

        DbHelper helper = new DbHelper(this);

        ArrayList<RouteBean> routeList = helper.getRouteData();
        int starCount = helper.getStarRouteCount();
        // This runs on the worker thread, so the listener must move any UI work to the main thread
        // itself.
        response.onRouteDbResponse(routeList, starCount);
    }
}
