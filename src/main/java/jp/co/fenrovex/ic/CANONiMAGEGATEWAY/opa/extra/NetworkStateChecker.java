/*
 * Reports whether the device has an active network: it asks ConnectivityManager for the active
 * NetworkInfo and treats a null result as not connected.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.content.Context;
import android.net.ConnectivityManager;

abstract public class NetworkStateChecker {

    //-----------------------------------------------------------------------------//
    public static boolean isConnected(Context cont){
        ConnectivityManager cm = (ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null) {
            return false;
        }
        return true;
    }

}
