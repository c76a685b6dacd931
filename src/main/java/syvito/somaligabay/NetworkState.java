/*
 * Offers static checks of device state that the cache consults before keeping files and starting
 * downloads. Storage is checked through Environment alone. Connectivity needs the context that
 * attach stores, and reports true whenever it cannot be checked.
 */
package syvito.somaligabay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device state the download cache depends on: storage for cached files, and a connection for
 * downloads.
 */
public final class NetworkState {

    /**
     * The application context, stored by attach. Null until a screen has read AppInfo or
     * PodcastPreferences.
     */
    private static volatile Context appContext;

    private NetworkState() {
    }

    static void attach(Context context) {
        // The application context lives as long as the process, so storing it does not keep the
        // calling screen alive.
        appContext = context.getApplicationContext();
    }

    /**
     * Whether the cache's storage (app-specific external storage) is mounted, so cached files
     * may stay marked.
     */
    public static boolean isCacheAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether a network connection is up, so downloads may start. True when this is not known:
     * the downloader then reports its own error.
     */
    public static boolean isAvailable() {
        // The volatile field is read once, so the null check and the use below see the same value.
        Context context = appContext;
        if (context == null) {
            return true;
        }
        try {
            ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }
}
