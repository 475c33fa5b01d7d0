package android.net.wimax;

/**
 * The connection time and link information as the driver reports them.
 */
public class ConnectionStatistics {
    private final String mConnectionTime;
    private final String mLinkInfo;

    /**
     * Both values stay the driver's own strings; nothing here parses or checks them.
     */
    public ConnectionStatistics(String connectionTime, String linkInfo) {
        mConnectionTime = connectionTime;
        mLinkInfo = linkInfo;
    }

    public String getConnectionTime() {
        return mConnectionTime;
    }

    public String getLinkInfo() {
        return mLinkInfo;
    }
}
