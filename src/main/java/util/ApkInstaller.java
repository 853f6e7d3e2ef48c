/*
 * Hands an APK file to the system installer as a content URI from the app's FileProvider, whose
 * authority comes from a string resource.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.updater.UpdaterRes;

import java.io.File;

public class ApkInstaller {

    /**
     * Opens the system's install screen for the APK, shared through the app's FileProvider.
     */
    public static void install(Context context, File apkFile) {
        Uri uri = FileProvider.getUriForFile(context,
                context.getString(UpdaterRes.StringRes.updatefun_provider_file_authorities), apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the screen; the read grant lets the installer
        // open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
