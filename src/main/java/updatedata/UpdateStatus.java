package updatedata;

public class UpdateStatus {

    public static volatile boolean updateRequested;
    public static volatile boolean updateRunning;
    // 1 when the server announces a higher version code than the installed one
    public static int newVersionFlag;
    public static String apkFileName;
    // 2 while DownloadThread downloads, 0 otherwise
    public static volatile int downloadState;
}
