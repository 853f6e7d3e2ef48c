package ui;

import android.app.Activity;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class StatusBarUtil {

    /**
     * Colours the status bar; statusBarAlpha (0..255) darkens the colour towards black.
     */
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        activity.getWindow().setStatusBarColor(ColorUtils.blendARGB(color, Color.BLACK, statusBarAlpha / 255f));
    }
}
