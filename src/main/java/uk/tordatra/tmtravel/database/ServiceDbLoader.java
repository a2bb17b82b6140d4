package uk.tordatra.tmtravel.database;

import android.app.Activity;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.ServiceBean;
import uk.tordatra.tmtravel.callbacks.TimetableDbResponse;

/**
 * Reads the services from the database on its own thread, then hands them to the listener on the
 * activity's UI thread, so the listener may touch its views.
 */
public class ServiceDbLoader extends Thread {
    private Activity activity;
    private TimetableDbResponse listener;

    public ServiceDbLoader(Activity activity, TimetableDbResponse listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        DbHelper dbHelper = new DbHelper(activity);
        final ArrayList<ServiceBean> serviceBeanList = dbHelper.getServiceData();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.timetableDbResponse(serviceBeanList);
            }
        });
    }
}
