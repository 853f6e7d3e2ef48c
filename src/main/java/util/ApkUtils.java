package util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class ApkUtils {

    /**
     * The package name in the APK's manifest, or "" when the file can't be read as an APK.
     */
    public static String getApkPackageName(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? "" : info.packageName;
    }
}
