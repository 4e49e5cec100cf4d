/*
 * Asks the system connectivity service for the active network on each call, and reports true only
 * when one exists and says it is connected.
 */
package com.lannotro.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public class InternetDetector {
    private final Context context;

    public InternetDetector(Context context) {
        this.context = context;
    }

    public boolean isInternetConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
