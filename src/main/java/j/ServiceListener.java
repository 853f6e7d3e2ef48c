package j;

/** Told by MediaService when the network is unavailable; the session with the receiver ends. */
public interface ServiceListener {
    void onNetworkUnavailable();
}
