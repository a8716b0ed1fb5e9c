package com.welletec.devocionales.cristianos;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for code that has no Context at hand.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** The running application (also under Robolectric), null before it exists. */
    static Context appContext() {
        return ActivityThread.currentApplication();
    }

    static boolean isAvailable() {
        Context c = appContext();
        if (c == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    static boolean isDownloadAllowed() {
        return isAvailable();
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
