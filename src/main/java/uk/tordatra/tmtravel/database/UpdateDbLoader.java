package uk.tordatra.tmtravel.database;

import android.app.Activity;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.UpdateBean;
import uk.tordatra.tmtravel.callbacks.UpdateDbResponse;

/**
 * Reads the updates from the database on its own thread and calls the listener on that same
 * thread; the listener posts any view work to the UI thread itself.
 */
public class UpdateDbLoader extends Thread {
    private UpdateDbResponse listener;
    private Activity activity;

    public UpdateDbLoader(UpdateDbResponse listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        DbHelper dbHelper = new DbHelper(activity);
        ArrayList<UpdateBean> updateBeanList = dbHelper.getUpdates();
        listener.onUpdateDbResponse(updateBeanList);
    }
}
