/*
 * Reports, through one shared instance, whether the active network is a connected Wi-Fi network;
 * each call reads the system's connectivity service afresh and nothing is cached.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
    private static final NetworkHelper instance = new NetworkHelper();

    public static NetworkHelper getInstance() {
        return instance;
    }

    /** Whether the active network is a connected Wi-Fi network. */
    public boolean isWifiConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, and the result is false before the type is
        // read.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
