package com.bellarix.dangdutevie;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, for the audio cache. AudioCacheService gives it the app context
 * when it is created; the screens ask only while they hold that service.
 */
public final class NetworkState {

    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True while a network connection is up.
     */
    public static boolean isReady() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True on a connection that is not metered (Wi-Fi), where queued downloads may run.
     */
    public static boolean isDownloadAllowed() {
        return isReady() && ! connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
