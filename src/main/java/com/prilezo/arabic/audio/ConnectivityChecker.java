package com.prilezo.arabic.audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context. AudioCacheService hands over the application
 * Context when it is created; the checks then ask the ConnectivityManager.
 */
public class ConnectivityChecker {

    private static Context appContext;

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Before any Context is known the answer is true: the transfer itself then fails if there is
     * no network, instead of being refused for a check that could not be made.
     */
    public static boolean isConnected() {
        if (appContext == null) {
            return true;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Downloads need a network connection.
     */
    public static boolean canDownload() {
        return isConnected();
    }
}
