/*
 * Turns three raw driver ints into enum values by their position and keeps them immutable.
 * toString joins the three names into one line for logs.
 */
package android.net.wimax;

/**
 * A device status as the driver reports it: each of its three ints is the ordinal of one enum.
 */
public class DeviceStatusInfo {
    public enum DeviceStatus {
        RF_OFF_HW_SW, RF_OFF_SW, UnInitialized, Initialized, Scanning, Ready, Connecting,
        Data_Connected, Disconnecting, Disconnected
    }

    public enum StatusReason {
        Normal, Fail
    }

    public enum ConnectionProgressInfo {
        Ranging, Registered, De_registration, Idle, IP_Renew, IP_USB, DISCONNECTED_USB,
        Abnormal_State
    }

    private final DeviceStatus mDeviceStatus;
    private final StatusReason mStatusReason;
    private final ConnectionProgressInfo mConnectionProgressInfo;

    /**
     * Each int indexes its enum's values() array, so 5 becomes DeviceStatus.Ready and 1 becomes
     * StatusReason.Fail. A negative or too-large value throws ArrayIndexOutOfBoundsException, and
     * reordering any enum constant changes what every driver number means.
     */
    public DeviceStatusInfo(int deviceStatus, int statusReason, int connectionProgressInfo) {
        mDeviceStatus = DeviceStatus.values()[deviceStatus];
        mStatusReason = StatusReason.values()[statusReason];
        mConnectionProgressInfo = ConnectionProgressInfo.values()[connectionProgressInfo];
    }

    public DeviceStatus getDeviceStatus() {
        return mDeviceStatus;
    }

    public StatusReason getStatusReason() {
        return mStatusReason;
    }

    public ConnectionProgressInfo getConnectionProgressInfo() {
        return mConnectionProgressInfo;
    }

    public String toString() {
        return "DeviceStatusInfo{ " + mDeviceStatus + ", " + mStatusReason + ", " + mConnectionProgressInfo + " }";
    }
}
