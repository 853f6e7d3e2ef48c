package session;

import android.content.Context;
import android.content.Intent;

import com.peldazo.eshowmedia.service.MediaService;

import core.RecordOptions;
import listener.OnConnectListener;
import listener.OnSearchListener;

/** The session's settings and listeners, shared by the screens and core. */
public class BuildConfig {
    /** PIN sent with the next start-mirror-cmd; null without one. */
    public static String pinCode;
    public static String deviceName;
    public static String bluetoothName;
    public static OnConnectListener connectListener;
    public static OnSearchListener searchListener;
    public static Context context;

    public static void setDeviceName(String name) {
        deviceName = name;
    }

    public static void setBluetoothName(String name) {
        bluetoothName = name;
    }

    public static void setConnectListener(OnConnectListener listener) {
        connectListener = listener;
    }

    public static void setSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        MediaService.start(context);
    }

    /** Ends the current session: the receiver gets stop-mirror-cmd. */
    public static void stop() {
        RecordOptions.getInstance().stop();
    }

    /** Forgets the listeners and stops MediaService, the counterpart of init. */
    public static void release() {
        connectListener = null;
        searchListener = null;
        context.stopService(new Intent(context, MediaService.class));
    }
}
