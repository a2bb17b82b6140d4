package uk.tordatra.tmtravel.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionStatus
{
	/**
	 * Returns true when the mobile or wifi network is connected or connecting, and false in every
	 * other state. A device without one of them (a wifi-only tablet has no mobile network) gets
	 * null for it, which counts as not connected. Because it is static synchronized, calls are
	 * serialised on the class.
	 */
	public static final synchronized boolean isInternetOn(Context mContext) {
        ConnectivityManager connec =(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? null : connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        NetworkInfo.State wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if ( mobile == NetworkInfo.State.CONNECTED ||
                mobile == NetworkInfo.State.CONNECTING ||
                wifi == NetworkInfo.State.CONNECTING ||
                wifi == NetworkInfo.State.CONNECTED )
        {
            return true;
        }
        else if ( mobile == NetworkInfo.State.DISCONNECTED || 
                wifi == NetworkInfo.State.DISCONNECTED ) 
        {
            return false;
        }
        return false;
    }
}
