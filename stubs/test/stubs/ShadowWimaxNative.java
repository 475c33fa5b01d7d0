/*
 * Stand-in for the WiMAX modem and its driver, which no machine here has: a Robolectric shadow of
 * the WimaxNative native methods that the WiMAX service calls. It keeps the modem's state and the
 * networks on the air, which a run puts there, and answers as the driver does, through
 * WimaxNative's private callbacks (called by reflection, as JNI calls them).
 */
package stubs;

import android.net.DhcpInfo;
import android.net.wimax.DeviceInfo;
import android.net.wimax.DeviceStatusInfo.ConnectionProgressInfo;
import android.net.wimax.DeviceStatusInfo.DeviceStatus;
import android.net.wimax.DeviceStatusInfo.StatusReason;
import android.net.wimax.WimaxManager;
import android.net.wimax.WimaxNative;
import android.net.wimax.structs.NspInfo;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(WimaxNative.class)
public class ShadowWimaxNative {
    /** odbMngState of each ODB answer: which request it answers. */
    public static final int ODB_READ = 0, ODB_WRITE = 1, ODB_ADD = 2, ODB_DELETE = 3, ODB_UPDATE = 4;

    /** A network on the air, with what its base station and DHCP server answer. */
    public static class Network {
        public String name, realm, baseStationId, userName, password;
        public int nspId, napId, rssi, rssiInDBm, cinr, cinrInDB;
        public final DhcpInfo lease = new DhcpInfo();
    }

    // What a run tells the modem.
    public static List<Network> onAir;
    public static String macAddress, firmwareVersion;
    /** temperature, idle mode, sleep mode, idle mode timer, pseudo id */
    public static int[] radio;
    public static int[] odbConfig;

    // The modem's own state.
    public static boolean powered, backhaul, dmMode, tethered;
    public static byte sleepWhileAPsleep;
    public static String utcTime;
    static Network connected;
    static long connectedAt;
    static int entriesCompleted, entriesFailed;
    static Map<String, byte[]> odb;
    static List<int[]> mru;

    /** A modem just powered up: nothing on the air, nothing stored. */
    public static void reset() {
        onAir = new ArrayList<>();
        macAddress = firmwareVersion = utcTime = null;
        radio = new int[5];
        odbConfig = new int[1];
        powered = backhaul = dmMode = tethered = false;
        sleepWhileAPsleep = 0;
        connected = null;
        entriesCompleted = entriesFailed = 0;
        odb = new LinkedHashMap<>();
        mru = new ArrayList<>();
    }

    /** Calls WimaxNative's private callback of that name, as the driver does. */
    public static void driverCalls(String callback, Object... args) {
        try {
            for (Method m : WimaxNative.class.getDeclaredMethods()) {
                if (m.getName().equals(callback) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    m.invoke(null, args);
                    return;
                }
            }
            throw new NoSuchMethodException(callback);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts a device status, as the driver does. */
    public static void postStatus(DeviceStatus status, StatusReason reason, ConnectionProgressInfo info) {
        driverCalls("NotifyDeviceStatusChange", status.ordinal(), reason.ordinal(), info.ordinal());
    }

    // power

    @Implementation
    protected static boolean startWimax() {
        powered = true;
        postStatus(DeviceStatus.UnInitialized, StatusReason.Normal, ConnectionProgressInfo.De_registration);
        postStatus(DeviceStatus.Initialized, StatusReason.Normal, ConnectionProgressInfo.De_registration);
        return true;
    }

    @Implementation
    protected static boolean stopWimax() {
        powered = false;
        connected = null;
        postStatus(DeviceStatus.RF_OFF_SW, StatusReason.Normal, ConnectionProgressInfo.De_registration);
        return true;
    }

    @Implementation
    protected static boolean getLinkState() {
        return connected != null;
    }

    @Implementation
    protected static void SendUTCTime(String time) {
        utcTime = time;
    }

    // networks

    @Implementation
    protected static boolean scanCommand() {
        if (!powered || connected != null) {
            return false;
        }
        postStatus(DeviceStatus.Scanning, StatusReason.Normal, ConnectionProgressInfo.De_registration);
        postStatus(DeviceStatus.Ready, StatusReason.Normal, ConnectionProgressInfo.De_registration);
        return true;
    }

    static void fill(NspInfo info, Network n) {
        info.setValue(n.cinr, n.cinrInDB, n.name, n.nspId, n.realm, n.rssi, n.rssiInDBm, n == connected, n.baseStationId, n.napId);
    }

    @Implementation
    protected static boolean getAvailableNetworks(NspInfo info) {
        if (!powered) {
            return false;
        }
        for (Network n : onAir) {
            fill(info, n);
            driverCalls("AddAvailableList", info);
        }
        return true;
    }

    @Implementation
    protected static boolean getNeighborList() {
        return connected != null;
    }

    @Implementation
    protected static int getConnectedNSP(NspInfo info) {
        if (connected == null) {
            return 7; // link not connected
        }
        fill(info, connected);
        return 0;
    }

    /** Returns WimaxManager's result codes: 0 success, 2 coverage not available, 4 authentication failed, 14 radio off. */
    @Implementation
    protected static int connectmWimax(String userName, String password, String nsp, int power, String option) {
        if (!powered) {
            return 14;
        }
        Network found = null;
        for (Network n : onAir) {
            if (found == null && n.name.equals(nsp)) {
                found = n;
            }
        }
        if (found == null) {
            entriesFailed++;
            return 2;
        }
        postStatus(DeviceStatus.Connecting, StatusReason.Normal, ConnectionProgressInfo.Ranging);
        if (!String.valueOf(found.userName).equals(userName) || !String.valueOf(found.password).equals(password)) {
            entriesFailed++;
            driverCalls("NotifyAuthFailMsg", WimaxManager.ERROR_AUTHENTICATING, "authentication failed for " + userName);
            postStatus(DeviceStatus.Ready, StatusReason.Fail, ConnectionProgressInfo.De_registration);
            return 4;
        }
        connected = found;
        connectedAt = SystemClock.elapsedRealtime();
        entriesCompleted++;
        postStatus(DeviceStatus.Data_Connected, StatusReason.Normal, ConnectionProgressInfo.Ranging);
        postStatus(DeviceStatus.Data_Connected, StatusReason.Normal, ConnectionProgressInfo.Registered);
        return 0;
    }

    @Implementation
    protected static boolean disconnectWimax() {
        if (connected == null) {
            return false;
        }
        connected = null;
        postStatus(DeviceStatus.Disconnecting, StatusReason.Normal, ConnectionProgressInfo.De_registration);
        postStatus(DeviceStatus.Disconnected, StatusReason.Normal, ConnectionProgressInfo.De_registration);
        return true;
    }

    // connection details

    @Implementation
    protected static String getMacAddressCommand() {
        return macAddress;
    }

    /** rssiInDBm#cinrInDB of the connected link. */
    @Implementation
    protected static String getLinkInfo() {
        return connected == null ? null : connected.rssiInDBm + "#" + connected.cinrInDB;
    }

    /** Seconds since the link came up. */
    @Implementation
    protected static String getConnectionTime() {
        return connected == null ? null : String.valueOf((SystemClock.elapsedRealtime() - connectedAt) / 1000);
    }

    @Implementation
    protected static boolean doDhcpRequest(DhcpInfo info) {
        if (connected == null) {
            return false;
        }
        DhcpInfo lease = connected.lease;
        info.ipAddress = lease.ipAddress;
        info.gateway = lease.gateway;
        info.netmask = lease.netmask;
        info.dns1 = lease.dns1;
        info.dns2 = lease.dns2;
        info.serverAddress = lease.serverAddress;
        info.leaseDuration = lease.leaseDuration;
        return true;
    }

    /** Network entries completed and failed since power-up. */
    @Implementation
    protected static int[] getNetworkEntryCompleteTimes() {
        return new int[] {entriesCompleted, entriesFailed};
    }

    @Implementation
    protected static boolean getDeviceInformation(DeviceInfo info) {
        if (!powered) {
            return false;
        }
        info.setValue(macAddress, firmwareVersion);
        return true;
    }

    @Implementation
    protected static int[] getOdbConfigData() {
        return odbConfig;
    }

    // radio and MRU

    @Implementation
    protected static boolean getRadioInfo() {
        if (!powered) {
            return false;
        }
        driverCalls("NotifyRadioInfoResponse", radio[0] + "#" + radio[1] + "#" + radio[2] + "#" + radio[3] + "#" + radio[4] + "@");
        return true;
    }

    @Implementation
    protected static boolean getMruList() {
        StringBuilder list = new StringBuilder();
        for (int[] e : mru) {
            list.append(e[0]).append('#').append(e[1]).append('#').append(e[2]).append('@');
        }
        driverCalls("NotifyMruListMsg", mru.size(), list.toString());
        return true;
    }

    @Implementation
    protected static boolean getMruUpdate(int[] cf, byte[] bw, byte[] fft, int size) {
        mru.clear();
        for (int i = 0; i < size; i++) {
            mru.add(new int[] {cf[i], bw[i], fft[i]});
        }
        driverCalls("NotifyMruUpdateMsg", 0, 0);
        return true;
    }

    // modes

    @Implementation
    protected static void setBackhaulMode(boolean mode) {
        backhaul = mode;
    }

    @Implementation
    protected static void setDMMode(boolean mode) {
        dmMode = mode;
    }

    @Implementation
    protected static boolean setWimaxTethered(byte mode) {
        if (!powered) {
            return false;
        }
        tethered = mode == 1;
        return true;
    }

    @Implementation
    protected static boolean setVirtualIdleWhileAPsleep(byte sleep) {
        sleepWhileAPsleep = sleep;
        return true;
    }

    // operator database: records keyed by the value of their first TLV (tag, two length bytes, value)

    static String key(byte[] record) {
        return new String(record, 3, ((record[1] & 0xff) << 8) | (record[2] & 0xff));
    }

    static void answer(byte[] reply, int state) {
        driverCalls("NotifyOdbMngResponse", reply == null ? new byte[0] : reply, reply == null ? -1 : reply.length, state);
    }

    @Implementation
    protected static int OdbReadReq(byte[] nspName) {
        answer(odb.get(new String(nspName)), ODB_READ);
        return 0;
    }

    @Implementation
    protected static int OdbAddReq(byte[] data) {
        boolean added = odb.putIfAbsent(key(data), data) == null;
        answer(added ? new byte[0] : null, ODB_ADD);
        return 0;
    }

    @Implementation
    protected static int OdbWriteReq(byte[] data) {
        odb.put(key(data), data);
        answer(new byte[0], ODB_WRITE);
        return 0;
    }

    @Implementation
    protected static int OdbDeleteReq(byte[] data) {
        answer(odb.remove(key(data)) != null ? new byte[0] : null, ODB_DELETE);
        return 0;
    }

    @Implementation
    protected static int OdbUpdateReq() {
        answer(new byte[0], ODB_UPDATE);
        return 0;
    }

    @Implementation
    protected static boolean OdbDefaultReq() {
        odb.clear();
        return true;
    }
}
