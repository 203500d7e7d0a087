/*
 * Keeps a static application Context set by init() and uses ConnectivityManager and Environment to
 * answer two questions: whether a connection is up, and whether external storage is writable.
 * canDownload needs both.
 */
package rene.descartes.quotes.dubapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the network and of the external storage that downloads go to. The network
 * checks use the application Context that AudioCacheService hands over in onCreate; without it
 * the network counts as unavailable.
 */
public final class NetworkState {

    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        // The field holds the application Context rather than the one passed in, so this static
        // field never keeps a Service or Activity alive.
        appContext = context.getApplicationContext();
    }

    /** True while a network connection is up. */
    public static boolean isAvailable() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when a download can run now: there is a connection and the storage is writable. */
    public static boolean canDownload() {
        return isAvailable() && isStorageAvailable();
    }

    /** True when the external storage that holds the downloads is mounted read-write. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
