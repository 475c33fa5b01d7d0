/*
 * Implements IWimaxManager by forwarding most calls to static WimaxNative methods. It keeps the
 * rest of its state locally: the last scanned network list, the WiMAX and work modes, lock holders
 * and a multicast lock count. Power changes go through its WimaxStateTracker, which broadcasts
 * each status change, and the on/off choice persists in the "wimax" SharedPreferences. Static IP
 * settings live in a five-line text file in the app's files directory.
 */
package android.net.wimax;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wimax.DeviceStatusInfo.ConnectionProgressInfo;
import android.net.wimax.structs.NspInfo;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The WiMAX service behind WimaxManager: it drives the modem through WimaxNative and learns what
 * the driver reports through its WimaxStateTracker.
 */
public class WimaxService implements IWimaxManager {
    private static final String PREFS = "wimax";
    private static final String PREF_WIMAX_ON = "wimax_on";
    private static final String STATIC_IP_FILE = "wimax_ip.txt";

    private final Context mContext;
    private final WimaxStateTracker mWimaxStateTracker;
    private final SharedPreferences mPrefs;
    /**
     * Each getAvailableNetworks call replaces this list rather than clearing it; it stays empty
     * until the first scan.
     */
    private List<NspInfo> mNetworkList = new ArrayList<NspInfo>();
    private int mWimaxMode = WimaxManager.WIMAX_MODE_NORMAL;
    private int mWorkModeState = WimaxManager.WORK_MODE_STATE_0;
    private boolean mMruWorking;
    /**
     * Because this is a set, one binder holds at most one WiMAX lock no matter how often it
     * acquires.
     */
    private final Set<IBinder> mWimaxLocks = new HashSet<IBinder>();
    /**
     * Counts acquires minus releases, floored at zero. No caller identity is kept, so any release
     * undoes any acquire.
     */
    private int mMulticastLockCount;

    public WimaxService(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Creating the tracker starts its WimaxMonitor, so driver events can reach it as soon as
        // the service exists.
        mWimaxStateTracker = new WimaxStateTracker(context);
    }

    // power

    public boolean setWimaxEnabled(boolean enable) {
        // Remembered so that a failed start or stop can put the status back.
        int previous = mWimaxStateTracker.getWimaxStatus();
        // The transitional status is broadcast before the native call, so listeners see ENABLING
        // or DISABLING even when the call then fails.
        mWimaxStateTracker.setWimaxStatus(enable ? WimaxManager.WIMAX_STATUS_ENABLING : WimaxManager.WIMAX_STATUS_DISABLING);
        boolean res = enable ? WimaxNative.startWimax() : WimaxNative.stopWimax();
        if (res) {
            // Only a successful change is persisted. commit writes synchronously, so
            // getPersistedWimaxEnabled reflects the change at once.
            mPrefs.edit().putBoolean(PREF_WIMAX_ON, enable).commit();
            mWimaxStateTracker.setWimaxStatus(enable ? WimaxManager.WIMAX_STATUS_ENABLED : WimaxManager.WIMAX_STATUS_DISABLED);
        } else {
            // On failure the status returns to previous, for example DISABLED, then ENABLING, then
            // DISABLED again, with a broadcast for each step.
            mWimaxStateTracker.setWimaxStatus(previous);
        }
        return res;
    }

    public boolean getPersistedWimaxEnabled() {
        // Defaults to false when nothing is saved yet, or after a GDB or ALL factory reset has
        // cleared the preferences.
        return mPrefs.getBoolean(PREF_WIMAX_ON, false);
    }

    public int getWimaxEnabledStatus() {
        return mWimaxStateTracker.getWimaxStatus();
    }

    public void setWimaxStatus(int status) {
        mWimaxStateTracker.setWimaxStatus(status);
    }

    public WimaxState getWimaxState() {
        return mWimaxStateTracker.getWimaxState();
    }

    public boolean CheckWimaxState() {
        return WimaxNative.getLinkState();
    }

    public void release_sWakeLock() {
        mWimaxStateTracker.release_WakeLock();
    }

    // networks

    public boolean startScan(boolean isNormalMode) {
        return WimaxNative.scanCommand();
    }

    /**
     * The driver calls WimaxNative.AddAvailableList once for each network it hears.
     */
    public List<NspInfo> getAvailableNetworks() {
        // The list must be registered before the native query, because the driver fills it through
        // WimaxNative's callback during that call.
        List<NspInfo> list = new ArrayList<NspInfo>();
        WimaxNative.setAvailableList(list);
        WimaxNative.getAvailableNetworks(new NspInfo());
        // getNetworkList then returns exactly this scan's result, even an empty one.
        mNetworkList = list;
        return list;
    }

    public List<NspInfo> getNetworkList() {
        return mNetworkList;
    }

    public boolean getNeighborList() {
        return WimaxNative.getNeighborList();
    }

    public NspInfo getConnectedNSP() {
        NspInfo info = new NspInfo();
        // A driver result of 0 means info was filled. Any other value yields null, which WimaxInfo
        // passes on as no connection.
        return WimaxNative.getConnectedNSP(info) == 0 ? info : null;
    }

    public int connect(String homeNSP, String roamingNSP, String userName, String passWord) {
        // The argument order differs from this method's: user name and password come first, then a
        // fixed 0, then the home and roaming NSP.
        return WimaxNative.connectmWimax(userName, passWord, homeNSP, 0, roamingNSP);
    }

    public boolean disconnect() {
        return WimaxNative.disconnectWimax();
    }

    // connection details

    public WimaxInfo getConnectionInfo() {
        return new WimaxInfo(getConnectedNSP(), WimaxNative.getMacAddressCommand());
    }

    public ConnectionStatistics getConnectionStatistics() {
        return new ConnectionStatistics(WimaxNative.getConnectionTime(), WimaxNative.getLinkInfo());
    }

    public DhcpInfo getDhcpInfo() {
        DhcpInfo info = new DhcpInfo();
        return WimaxNative.doDhcpRequest(info) ? info : null;
    }

    public int[] getNetworkEntryCompleteTimes() {
        return WimaxNative.getNetworkEntryCompleteTimes();
    }

    public DeviceInfo getDeviceInformation() {
        DeviceInfo info = new DeviceInfo();
        return WimaxNative.getDeviceInformation(info) ? info : null;
    }

    /**
     * The setting is the first value of the driver's ODB configuration.
     */
    public int getNetworkConnectionSetting() {
        int[] config = WimaxNative.getOdbConfigData();
        return config == null ? 0 : config[0];
    }

    // radio and MRU

    public boolean getRadioInfo() {
        return WimaxNative.getRadioInfo();
    }

    public RadioInfo getRadioInfoResponse() {
        // Returns the object WimaxNative holds, not a copy, so later answers change what callers
        // already have.
        return WimaxNative.radioInfo;
    }

    public boolean getMruList() {
        WimaxNative.mMruListRsp.clear();
        return WimaxNative.getMruList();
    }

    public List<MruList> getMruListRsp() {
        return WimaxNative.mMruListRsp;
    }

    /**
     * mruList holds size entries, each as centerFrequency#bandwidth#fftSize#@.
     */
    public boolean getMruUpdate(String mruList, int size) {
        int[] cf = new int[size];
        byte[] bw = new byte[size];
        byte[] fft = new byte[size];
        // Example: "2600#10#5#@2610#10#5#@" with size 2 splits on @ into two entries, and each
        // entry splits on # into cf 2600, bw 10, fft 5. With fewer entries than size the loop
        // stops early and the remaining slots stay 0. A missing part throws
        // NoSuchElementException, and a non-numeric part, or a bandwidth or FFT value outside
        // -128..127, throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(mruList, "@");
        for (int i = 0; i < size && st.hasMoreTokens(); i++) {
            StringTokenizer entry = new StringTokenizer(st.nextToken(), "#");
            cf[i] = Integer.parseInt(entry.nextToken());
            bw[i] = Byte.parseByte(entry.nextToken());
            fft[i] = Byte.parseByte(entry.nextToken());
        }
        return WimaxNative.getMruUpdate(cf, bw, fft, size);
    }

    public void setMruWorking(boolean bStatus) {
        mMruWorking = bStatus;
    }

    // modes

    public int getWimaxMode() {
        return mWimaxMode;
    }

    /**
     * Returns 0 when the driver took the mode, -1 otherwise.
     */
    public int setWimaxMode(int mode, boolean immediately) {
        // The mode is stored before the driver is told, so getWimaxMode returns it even when the
        // tethering call fails.
        mWimaxMode = mode;
        // DM_BACKHAUL sets both flags, BACKHAUL sets only backhaul and DM_NORMAL sets only DM; any
        // other mode clears both.
        WimaxNative.setBackhaulMode(mode == WimaxManager.WIMAX_MODE_BACKHAUL || mode == WimaxManager.WIMAX_MODE_DM_BACKHAUL);
        WimaxNative.setDMMode(mode == WimaxManager.WIMAX_MODE_DM_NORMAL || mode == WimaxManager.WIMAX_MODE_DM_BACKHAUL);
        boolean res = WimaxNative.setWimaxTethered((byte) (mode == WimaxManager.WIMAX_MODE_TETHERED ? 1 : 0));
        mContext.sendBroadcast(new Intent(WimaxManager.MODE_CHANGED_ACTION).putExtra(WimaxManager.EXTRA_MODE, mode));
        return res ? 0 : -1;
    }

    public int getWorkModeState() {
        return mWorkModeState;
    }

    public boolean setWorkModeState(int mode) {
        // Accepts only WORK_MODE_STATE_0 through WORK_MODE_STATE_3. An out-of-range mode changes
        // nothing and broadcasts nothing.
        if (mode < WimaxManager.WORK_MODE_STATE_0 || mode > WimaxManager.WORK_MODE_STATE_3) {
            return false;
        }
        mWorkModeState = mode;
        mContext.sendBroadcast(new Intent(WimaxManager.WIMAX_WORK_MODE_ACTION).putExtra(WimaxManager.EXTRA_WIMAX_WORK_MODE, mode));
        return true;
    }

    public boolean checkUSBstate() {
        // True only while the tracker's last reported detail is IP_USB. Before any report the
        // detail is null, so this returns false.
        return mWimaxStateTracker.getStateDetail() == ConnectionProgressInfo.IP_USB;
    }

    public int setVirtualIdleWhileAPsleep(byte state) {
        return WimaxNative.setVirtualIdleWhileAPsleep(state) ? 0 : -1;
    }

    // ODB

    /**
     * Writes one TLV at curIdx: the tag in one byte, the length in two (high byte first), then the
     * value. Returns the index after it, or -1 when it would pass totalBufLen.
     */
    public int makeOdbTlvData(byte[] buf, int curIdx, int totalBufLen, int tag, int tlvDataLength, byte[] tlvValue) {
        // Example: curIdx 10 with a 4-byte value gives next 17. The tag goes at 10, the length
        // bytes 0x00 and 0x04 at 11 and 12, and the value at 13 to 16. Only the low 16 bits of the
        // length are written.
        int next = curIdx + 3 + tlvDataLength;
        // totalBufLen, not buf.length, is what bounds the write, so it must not exceed the array's
        // size.
        if (next > totalBufLen) {
            return -1;
        }
        buf[curIdx] = (byte) tag;
        buf[curIdx + 1] = (byte) (tlvDataLength >> 8);
        buf[curIdx + 2] = (byte) tlvDataLength;
        // tlvValue must hold at least tlvDataLength bytes, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(tlvValue, 0, buf, curIdx + 3, tlvDataLength);
        return next;
    }

    public int OdbReadReq(byte[] data) {
        return WimaxNative.OdbReadReq(data);
    }

    public int OdbWriteReq(byte[] data) {
        return WimaxNative.OdbWriteReq(data);
    }

    public int OdbUpdateReq() {
        return WimaxNative.OdbUpdateReq();
    }

    public int OdbAddReq(byte[] data) {
        return WimaxNative.OdbAddReq(data);
    }

    public int OdbDeleteReq(byte[] data) {
        return WimaxNative.OdbDeleteReq(data);
    }

    /**
     * ODB resets the driver's operator database, GDB this service's own settings, ALL both.
     */
    public boolean setFactoryDefault(int type) {
        switch (type) {
            case WimaxManager.WIMAX_FACTORY_DEFAULT_ODB:
                return WimaxNative.OdbDefaultReq();
            case WimaxManager.WIMAX_FACTORY_DEFAULT_GDB:
                return mPrefs.edit().clear().commit();
            case WimaxManager.WIMAX_FACTORY_DEFAULT_ALL:
                // The non-short-circuit & runs both resets even when the first fails, and the
                // result is true only if both succeed.
                return WimaxNative.OdbDefaultReq() & mPrefs.edit().clear().commit();
            default:
                return false;
        }
    }

    // locks

    public boolean acquireWimaxLock(IBinder binder, int lockType, String tag) {
        // Returns false when this binder already holds a lock; lockType and tag are not stored.
        return mWimaxLocks.add(binder);
    }

    public boolean releaseWimaxLock(IBinder binder) {
        return mWimaxLocks.remove(binder);
    }

    public void acquireMulticastLock(IBinder binder, String tag) {
        mMulticastLockCount++;
    }

    public void releaseMulticastLock() {
        // Extra releases are ignored, so the count never goes negative.
        if (mMulticastLockCount > 0) {
            mMulticastLockCount--;
        }
    }

    public boolean isMulticastEnabled() {
        return mMulticastLockCount > 0;
    }

    // static IP

    private File staticIpFile() {
        return new File(mContext.getFilesDir(), STATIC_IP_FILE);
    }

    /**
     * Returns 1 when saved, -1 when the file cannot be opened, -2 when writing fails.
     */
    public int saveStaticIP(String ip, String gateway, String netmask, String dns1, String dns2) {
        FileOutputStream out;
        try {
            // FileOutputStream truncates any earlier file. If the path cannot be opened, for
            // example because it is a directory, the method returns -1.
            out = new FileOutputStream(staticIpFile());
        } catch (FileNotFoundException e) {
            return -1;
        }
        try {
            // Every value ends with a newline, so the file always has five lines and readStaticIP
            // can address them by index. A null value is written as the text null.
            out.write((ip + "\n" + gateway + "\n" + netmask + "\n" + dns1 + "\n" + dns2 + "\n").getBytes());
            out.close();
            return 1;
        } catch (IOException e) {
            return -2;
        }
    }

    /**
     * Line opt of the file (0 IP, 1 gateway, 2 netmask, 3 DNS1, 4 DNS2), "" past its end.
     */
    public String readStaticIP(int opt) {
        try (BufferedReader in = new BufferedReader(new FileReader(staticIpFile()))) {
            String line = "";
            // Reads opt+1 lines and keeps the last one. Example: opt 2 reads the IP, then the
            // gateway, then the netmask, and returns the netmask.
            for (int i = 0; i <= opt && line != null; i++) {
                line = in.readLine();
            }
            return line == null ? "" : line;
        } catch (FileNotFoundException e) {
            // A missing file returns this message text instead of an address, so callers must
            // compare against it.
            return "no file error";
        } catch (IOException e) {
            return "";
        }
    }

    public int deleteStaticIP() {
        // Returns 1 when the file was removed, and 0 when it was absent or could not be deleted.
        return staticIpFile().delete() ? 1 : 0;
    }
}
