/*
 * Returns the app's label as the package manager loads it.
 */
package updateutil;

import android.content.Context;

public class AppInfoUtil {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
