package com.garvivo.radio;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers called statically, with no context at hand.
 */
public class utils {
    /** True when the app's process has a connected network. */
    public static boolean isNetworkAvailable() {
        Context context = ActivityThread.currentApplication();
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
