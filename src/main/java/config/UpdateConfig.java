package config;

/**
 * State of the update found by HandleUpdateResult and of the user's choice in the update dialogs.
 */
public class UpdateConfig {

    public static String appName;
    public static String versionName;
    public static String downloadUrl;
    public static int userChoice;
    public static boolean remindEnabled;
    public static boolean remindAgain;
    public static volatile boolean cancelDownload;
}
