/*
 * Reports whether the active network is connected, using ConnectivityManager; the answer is false
 * when the service or an active network is absent.
 */
package com.eldetra.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network availability check.
 */
public final class Reachability {

    private Reachability() {
    }

    public static boolean isNetworkConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Connected means the network can carry traffic, not that any particular server answers.
        return info != null && info.isConnected();
    }
}
