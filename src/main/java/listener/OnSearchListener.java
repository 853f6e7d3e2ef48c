package listener;

import java.util.HashSet;

import model.DeviceInfo;

/** Reports of core.DeviceScanner, called on the scanner's thread. */
public interface OnSearchListener {
    void onDevicesUpdated(HashSet<DeviceInfo> devices);

    void onDeviceFound(DeviceInfo device);

    void onDevicesRemoved(HashSet<DeviceInfo> removed);

    void onMessage(String message);

    void onClear();
}
