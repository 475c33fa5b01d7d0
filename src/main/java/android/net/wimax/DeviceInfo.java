/*
 * Holds the modem's MAC address and firmware version, which one setValue call sets together; both
 * getters return null until that call runs.
 */
package android.net.wimax;

/**
 * The modem's identity as the driver reports it.
 */
public class DeviceInfo {
    private String mMacAddress;
    private String mFirmwareVersion;

    public void setValue(String macAddress, String firmwareVersion) {
        mMacAddress = macAddress;
        mFirmwareVersion = firmwareVersion;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }
}
