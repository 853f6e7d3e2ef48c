/*
 * Reads the active network through one shared instance and keeps the connected flag from the
 * latest read, so isConnected() reflects that read rather than the present state and needs
 * isNetworkAvailable() called first.
 */
package o;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The active network's state; isConnected() tells what the last isNetworkAvailable() read. */
public class NetworkState {
    private static final NetworkState instance = new NetworkState();
    private boolean connected;

    public static NetworkState getInstance() {
        return instance;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        connected = info != null && info.isConnected();
        // The stored flag and the result come from different checks, so a network can be reported
        // available while isConnected() says false.
        return info != null && info.isAvailable();
    }

    public boolean isConnected() {
        return connected;
    }
}
