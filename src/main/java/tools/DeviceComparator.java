package tools;

import java.util.Comparator;

import model.DeviceInfo;

/** Orders receivers for the list: mode 0 by name, then address; any other mode by address. */
public class DeviceComparator implements Comparator<DeviceInfo> {
    public final int mode;

    public DeviceComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(DeviceInfo a, DeviceInfo b) {
        int byName = String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
        return mode == 0 && byName != 0 ? byName : a.ip.compareTo(b.ip);
    }
}
