package listener;

/** Outcome of core.RecordOptions.connect, called on the main thread. */
public interface OnConnectListener {
    void onError(String message);

    void onConnected();

    void onPinRequired();
}
