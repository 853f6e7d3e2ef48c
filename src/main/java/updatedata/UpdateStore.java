package updatedata;

public class UpdateStore {

    public static String authUrl;
    public static String apiVersion;
    // 1: the update dialogs; 2: background download with a notification
    public static int updateMode;
}
