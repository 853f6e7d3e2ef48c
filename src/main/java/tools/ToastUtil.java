/*
 * Posts a short toast to the main looper, so code on worker threads can show messages.
 */
package tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    /** Shows the message from any thread. */
    public static void show(final String message, final Context context) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
