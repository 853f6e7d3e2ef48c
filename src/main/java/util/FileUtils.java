package util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    // Inside the app's own files, shared through the FileProvider's files-path.
    public static File getDownloadDir(Context context) {
        return new File(context.getFilesDir(), "download");
    }
}
