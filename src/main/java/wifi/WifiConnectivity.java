package wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiConnectivity {
    private final WifiManager wifiManager;

    private WifiConnectivity(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiConnectivity getInstance(Context context) {
        return new WifiConnectivity(context);
    }

    /** Whether the phone is on the Wi-Fi network named ssid (Android quotes the name it reports). */
    public boolean isConnectedTo(String ssid) {
        return ("\"" + ssid + "\"").equals(wifiManager.getConnectionInfo().getSSID());
    }
}
