/*
 * Answers whether the device has a usable network by asking the system ConnectivityManager for its
 * active network. Both public checks share one lookup and differ only in whether a connection
 * still being set up counts.
 */
package com.velmeren.religions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks through the system ConnectivityManager.
 */
public class NetworkUtils {

    /**
     * True when the active network is connected or connecting.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True only when the active network is fully connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both come back as null, which each public check
        // turns into false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
