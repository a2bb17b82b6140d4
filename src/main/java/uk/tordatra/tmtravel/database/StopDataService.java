/*
 * Reads all stops and the starred-stop count on the IntentService worker thread and passes both to
 * the DbResponse held by Singleton. The DbHelper is built on the application context, and the
 * starred stops lead the list.
 */
package uk.tordatra.tmtravel.database;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.StopBean;
import uk.tordatra.tmtravel.callbacks.DbResponse;
import uk.tordatra.tmtravel.utils.Singleton;

public class StopDataService extends IntentService {
    private DbResponse response;

    public StopDataService() {
        super("StopDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        response = Singleton.getSingleton().getDbResponse();
        DbHelper dbHelper = new DbHelper(getApplicationContext());
        ArrayList<StopBean> stopBeanList = dbHelper.getStopData();
        int starredStopsCount = dbHelper.getStarStopCount();
        // Called on the worker thread. Because the listener is fetched for each intent, whichever
        // listener is registered when the intent runs gets the result.
        response.onStopDbResponse(stopBeanList, starredStopsCount);
    }
}
