/*
 * Answers connectivity questions for the app through one shared instance backed by static Android
 * system managers. getInstance must be called before any instance method, because it is what fills
 * the static ConnectivityManager and TelephonyManager. Those managers are fetched only on the
 * first call, while the stored application context is replaced on every call. isNetworkAvailable
 * looks at the active network and getConnectionType scans all networks. hasInternetAccess adds a
 * real HTTP probe on top of isNetworkAvailable, and isConnectionFast maps the active network type
 * and telephony subtype to a yes or no speed class.
 */
package com.dalnetia.janis.picking.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionUtils {

    /**
     * Message indicating no connectivity detected
     */
    public static final int NO_CONNECTION = 0;

    /**
     * Message indicating wifi connectivity detected
     */
    public static final int WIFI_CONNECTION = 1;

    /**
     * Message indicating mobile connectivity detected
     */
    public static final int MOBILE_CONNECTION = 2;

    /**
     * Singleton instance of this class
     */
    private static ConnectionUtils instance = new ConnectionUtils();

    /**
     * Singleton context used in {@link #getInstance}
     */
    static Context context;

    /**
     * Telephony manager used to get network type
     */
    static TelephonyManager telephonyManager;

    /**
     * Connectivity manager used to get network type
     */
    static ConnectivityManager connectivityManager;


    /**
     * Later calls with another context reuse the managers from the first call; only the context
     * field changes.
     */
    public static ConnectionUtils getInstance(Context ctx) {
        context = ctx.getApplicationContext();

        // Get connectivity manager
        if (null == connectivityManager) {
            connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // Get telephonyManager
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        }

        return instance;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public int getConnectionType() {

        // Returns connection type of the first connected network. 0: none; 1: wifi; 2: mobile data
        for (NetworkInfo ni : connectivityManager.getAllNetworkInfo()) {
            // Order follows the array from getAllNetworkInfo, so with both Wi-Fi and mobile
            // connected, whichever entry comes first decides the result; networks of other types
            // are skipped.
            if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected())
                return WIFI_CONNECTION;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected())
                return MOBILE_CONNECTION;
        }
        return NO_CONNECTION;
    }

    /**
     * Gets a flag indicating whether there is access to the Internet
     *
     * This <strong>MUST NOT</strong> be called on to UI / main thread
     *
     * @return flag indicating whether there is access to the Internet
     */
    public boolean hasInternetAccess() {
        if (isNetworkAvailable()) {
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204").openConnection());
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                // Each timeout is 1500 ms, so a host that does not answer fails in the connect or
                // read phase with an IOException, which the catch turns into false.
                urlc.setConnectTimeout(1500);
                urlc.setReadTimeout(1500);
                urlc.connect();
                // Only an HTTP 204 with zero content length counts as access; a server answering
                // 200 with a page, for example, gives false.
                return (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
            } catch (IOException e) {
                Log.e(Utils.LOG, "Error checking internet connection", e);
                return false;
            } finally {
                // Runs on every path, including the returns inside try, so the connection is
                // always released.
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
        }
        return false;
    }

    public boolean isConnectionFast() {
        boolean connectionIsFast;
        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // If there is no active network, isNetworkAvailable is false and the && stops before
            // activeNetwork is dereferenced.
            connectionIsFast = isNetworkAvailable() && isConnectionFast(activeNetwork.getType(), telephonyManager.getNetworkType());
        } catch (Exception e) {
            // Any exception from the system managers is reported as a fast connection, not a slow
            // one.
            connectionIsFast = true;
        }

        return connectionIsFast;
    }

    /**
     * type is a ConnectivityManager TYPE_* value and subType a TelephonyManager NETWORK_TYPE_*
     * value; subType matters only for TYPE_MOBILE. For example, (TYPE_MOBILE, NETWORK_TYPE_LTE)
     * gives true and (TYPE_MOBILE, NETWORK_TYPE_EDGE) gives false, while any type other than Wi-Fi
     * or mobile gives false.
     */
    public boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

}
