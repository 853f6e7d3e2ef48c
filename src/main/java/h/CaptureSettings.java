package h;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The capture settings that the settings screen edits and MediaService reads at its start, kept in
 * SharedPreferences.
 */
public class CaptureSettings {

    private static final CaptureSettings instance = new CaptureSettings();
    private static SharedPreferences preferences;

    public static CaptureSettings getInstance() {
        return instance;
    }

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("capture_settings", Context.MODE_PRIVATE);
    }

    // 0: FEC off; 1 to 3: the rows of BuildConfig.fecPresets; 2 by default
    public int getFecLevel() {
        return preferences.getInt("fecLevel", 2);
    }

    public void setFecLevel(int fecLevel) {
        preferences.edit().putInt("fecLevel", fecLevel).apply();
    }

    // 1 (SwScreenRecorder.HIGH_QUALITY): high quality; 0: low
    public int getCaptureOption() {
        return preferences.getInt("captureOption", 1);
    }

    public void setCaptureOption(int captureOption) {
        preferences.edit().putInt("captureOption", captureOption).apply();
    }

    public boolean isScaleToFit() {
        return preferences.getBoolean("scaleToFit", false);
    }

    public void setScaleToFit(boolean scaleToFit) {
        preferences.edit().putBoolean("scaleToFit", scaleToFit).apply();
    }
}
