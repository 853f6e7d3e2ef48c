package update;

/**
 * The update server's address and key, which AboutActivity hands to UpdateHelper, and the scheme
 * of the deep links that DeviceListActivity reads.
 */
public class UpdateInfo {

    public static final String scheme = "bsender";
    // The update server stand-in (stubs/updateserver) on this machine, at its default port.
    public static String updateUrl = "http://127.0.0.1:8090/update";
    public static String updateKey = "bsender-sw";
}
