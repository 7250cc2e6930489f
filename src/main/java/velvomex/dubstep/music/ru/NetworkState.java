package velvomex.dubstep.music.ru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network as the cache reads it. Online: the active network is connected; an
 * explicit download or delete needs no more. Wi-Fi: the active network is a connected Wi-Fi one;
 * the stations' cache pass counts a cached copy as playable offline only then. Download allowed:
 * online on an unmetered network; only then does that pass start queued downloads by itself.
 */
public final class NetworkState {
    private NetworkState() {
    }

    public static boolean isOnline() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isDownloadAllowed() {
        return isOnline() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The application, for the static calls whose callers hand no context (this class, and the
     * cache directory of AudioCacheMap): the process's current application, which the framework's
     * ActivityThread keeps but does not publish in the SDK.
     */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
