package com.SelvoVan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context. The application context is kept from init,
 * which the audio cache service calls in its onCreate. Before init both checks read false.
 */
public class NetworkUtil {
    private static Context appContext;

    private NetworkUtil() {
    }

    static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }

        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * True when there is a network that is connected or about to connect.
     */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True when there is a connected network.
     */
    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
