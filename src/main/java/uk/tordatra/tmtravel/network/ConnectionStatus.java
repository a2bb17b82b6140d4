package uk.tordatra.tmtravel.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionStatus
{
	/**
	 * Returns true when network 0 or 1 is connected or connecting, and false in every other state.
	 * Because it is static synchronized, calls are serialised on the class.
	 */
	public static final synchronized boolean isInternetOn(Context mContext) {
        ConnectivityManager connec =(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( connec.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTED ||
                connec.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTING ||
                connec.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTING ||
                connec.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED )
        {
            return true;
        }
        else if ( connec.getNetworkInfo(0).getState() == NetworkInfo.State.DISCONNECTED || 
                connec.getNetworkInfo(1).getState() == NetworkInfo.State.DISCONNECTED ) 
        {
            return false;
        }
        return false;
    }
}
