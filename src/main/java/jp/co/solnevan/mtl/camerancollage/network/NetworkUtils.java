/*
 * Reports whether the device has an active network that is connected, asking the system
 * ConnectivityManager through the app context; with no active network it returns false.
 */
package jp.co.solnevan.mtl.camerancollage.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;

public class NetworkUtils {

    public static boolean isNetworkAvailable(){
        Context context = CameranCollage.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
}
