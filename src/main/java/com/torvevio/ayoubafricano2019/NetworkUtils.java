/*
 * Checks connectivity through the application context that MainApplication stores.
 */
package com.torvevio.ayoubafricano2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return true si le reseau actif est connecte.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager)
                MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as disconnected; DownloadTest relies on this
        // to simulate being offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
