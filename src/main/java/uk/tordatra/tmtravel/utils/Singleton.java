package uk.tordatra.tmtravel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.tordatra.tmtravel.beans.RequestBean;
import uk.tordatra.tmtravel.callbacks.DbResponse;

/**
 * One shared instance that carries the current request and database callback to the services,
 * which read them instead of intent extras. Each setter replaces what was there, so the last
 * request stored before startService is the one the service runs.
 */
public class Singleton {
    private static final Singleton singleton = new Singleton();
    private RequestBean requestBean;
    private DbResponse dbResponse;

    private Singleton() {
    }

    public static Singleton getSingleton() {
        return singleton;
    }

    public RequestBean getRequestBean() {
        return requestBean;
    }

    public void setRequestBean(RequestBean requestBean) {
        this.requestBean = requestBean;
    }

    public DbResponse getDbResponse() {
        return dbResponse;
    }

    public void setDbResponse(DbResponse dbResponse) {
        this.dbResponse = dbResponse;
    }

    /**
     * Keeps the tag of the fragment now shown in the app's default SharedPreferences under
     * "current_fragment_tag".
     */
    public void setCurrentFragmentTag(Context context, String tag) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("current_fragment_tag", tag).apply();
    }
}
