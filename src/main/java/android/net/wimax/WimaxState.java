package android.net.wimax;

/**
 * The WiMAX connection states that WimaxStateTracker keeps and broadcasts.
 */
public enum WimaxState {
    /**
     * Sent as the EXTRA_WIMAX_STATE extra; the tracker holds UNKNOWN until its first state notice.
     */
    UNKNOWN,
    INITIALIZING,
    INITIALIZED,
    SCANNING,
    READY,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
