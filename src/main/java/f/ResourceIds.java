package f;

import com.brinetix.sender.R;

/** The resources the capture services show. */
public class ResourceIds {
    public static class StringIds {
        public static final int app_name = R.string.app_name;
        public static final int Eshow_is_running = R.string.Eshow_is_running;
    }
}
