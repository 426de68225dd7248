/*
 * Reads the active network through the static context, which has to be set before isAvailable is
 * called, or it throws NullPointerException.
 */
package com.raltemex.sholawathabibsyechoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has an active network connection.
 */
public class NetworkChecker {
    /**
     * The application context, handed over once by AudioCacheService.onCreate.
     */
    static Context context;

    public static boolean isAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        return info != null && info.isConnected();
    }
}
