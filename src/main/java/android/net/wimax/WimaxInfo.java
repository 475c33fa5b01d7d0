package android.net.wimax;

import android.net.wimax.structs.NspInfo;

/**
 * The current connection: the connected NSP (null when there is none) and the modem's MAC address.
 */
public class WimaxInfo {
    private final NspInfo mNsp;
    private final String mMacAddress;

    /**
     * Built anew for each getConnectionInfo call, so it is a snapshot that later changes do not
     * update.
     */
    public WimaxInfo(NspInfo nsp, String macAddress) {
        mNsp = nsp;
        mMacAddress = macAddress;
    }

    public NspInfo getNsp() {
        return mNsp;
    }

    public String getMacAddress() {
        return mMacAddress;
    }
}
