package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether the device is online, with the context that the app hands it at start.
 */
final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context appContext) {
        // This must be called before isOnline. Only the application context is kept, so no
        // activity is held.
        context = appContext.getApplicationContext();
    }

    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
