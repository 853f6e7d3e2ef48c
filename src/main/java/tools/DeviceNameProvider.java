package tools;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/** The phone's name as the user set it, else its model. */
public class DeviceNameProvider {
    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name != null ? name : Build.MODEL;
    }
}
