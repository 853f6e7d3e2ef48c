package j;

/** Told by MediaService when the network is lost; the capture ends. */
public interface StatusListener {
    void onNetworkLost();
}
