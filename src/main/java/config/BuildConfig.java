package config;

public final class BuildConfig {

    // This source is the software-encoder build (SwScreenRecorder).
    public static final boolean HW_BUILD = false;
}
