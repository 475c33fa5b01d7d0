/*
 * Most public methods here forward one call to the IWimaxManager service in mService and turn a
 * RemoteException into a fixed fallback: null, false, 0, WIMAX_STATUS_UNKNOWN, WimaxState.UNKNOWN,
 * METHOD_NOT_IMPLEMENTED, -1 or "error". Void requests only log the failure. A few methods work
 * locally first: getMruUpdate packs MRU entries into one delimited string, connect rejects a
 * non-empty roaming NSP, setVirtualIdleWhileAPsleep checks its state, and calculateSignalLevel
 * buckets RSSI without the service. The inner WimaxLock and MulticastLock classes each keep a
 * Binder token and a reference count. Both change the manager-wide mActiveLockCount under the
 * manager's monitor, which caps held locks at MAX_ACTIVE_LOCKS.
 */
package android.net.wimax;

import android.net.DhcpInfo;
import android.net.wimax.structs.NspInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public class WimaxManager {
    public static final String MODE_CHANGED_ACTION =
            "android.net.wimax.MODE_CHANGED";
    public static final String WIMAX_STATUS_CHANGED_ACTION =
            "android.net.wimax.WIMAX_STATUS_CHANGED";
    public static final String EXTRA_PREVIOUS_WIMAX_STATUS =
            "previous_wimax_status";
    public static final String EXTRA_WIMAX_STATUS =
            "wimax_status";
    public static final String WIMAX_STATE_CHANGED_ACTION =
            "android.net.wimax.WIMAX_STATE_CHANGE";
    public static final String EXTRA_WIMAX_STATE = "WimaxState";
    public static final String EXTRA_WIMAX_WORK_MODE = "WimaxWorkMode";
    public static final String RSSI_CHANGED_ACTION    = "android.net.wimax.RSSI_CHANGED";
    public static final String EXTRA_NEW_RSSI = "newRSSI";
    public static final String EXTRA_NEW_SIGNAL_LEVEL = "newSignalLevel";
    public static final String WIMAX_WORK_MODE_ACTION = "android.net.wimax.WIMAX_WORK_MODE";
    public static final String NETWORK_IDS_CHANGED_ACTION  = "android.net.wimax.NETWORK_IDS_CHANGED";
    public static final String FREQUENCY_CHANGED_ACTION = "android.net.wimax.FREQUENCY_CHANGED";
    public static final String BSID_CHANGED_ACTION = "android.net.wimax.BSID_CHANGED";
    public static final String TIME_CHANGED_ACTION = "android.net.wimax.TIME_CHANGED";
    public static final String EXTRA_NEW_BSID = "newBSID";
    public static final String EXTRA_NEW_FREQUENCY = "newFrequency";
    public static final String EXTRA_NEW_TIME = "newTime";
    /**
     * Status codes returned by getWimaxStatus. UNKNOWN (4) is also what getWimaxStatus returns
     * when the service call fails, and isWimaxEnabled is true only for ENABLED (3).
     */
    public static final int WIMAX_STATUS_DISABLING = 0;
    public static final int WIMAX_STATUS_DISABLED  = 1;
    public static final int WIMAX_STATUS_ENABLING  = 2;
    public static final int WIMAX_STATUS_ENABLED   = 3;
    public static final int WIMAX_STATUS_UNKNOWN   = 4;
    public static final int ERROR_AUTHENTICATING = 1;
    public static final String WIMAX_AUTH_ERROR = "android.net.wimax.WIMAX_AUTH_ERROR";
    public static final String EXTRA_WIMAX_AUTH_ERROR = "auth_error";
    public static final String WIMAX_DHCP_TIME_ACTION = "android.net.wimax.WIMAX_DHCP_TIME";
    public static final String EXTRA_WIMAX_DHCP_TIME = "newDHCPTime";
    public static final String NETWORK_IP_CHANGED_ACTION = "android.net.wimax.NETWORK_IP_CHANGED";
    public static final String WIMAX_RESPONSE_ACTION  = "android.net.wimax.WIMAX_RESPONSE";
    public static final String EXTRA_WIMAX_STATE_DETAIL = "WimaxStateDetail";
    public static final String EXTRA_WIMAX_RADIO_INFO = "WimaxRadioInfo";
    public static final String EXTRA_WIMAX_OMADM_RESP_STATE = "WimaxOMADMRespState";
    public static final String EXTRA_WIMAX_OMADM_RESP_DATA = "WimaxOMADMRespData";
    public static final String EXTRA_WIMAX_MRU_LIST = "MruList";
    public static final String EXTRA_WIMAX_MRU_UPDATE_SUBTYPE = "subType";
    public static final String EXTRA_WIMAX_MRU_UPDATE_ERRORVALUE = "ErrorValue";
    public static final String ACTION_PICK_WIMAX_NETWORK  = "android.net.wimax.PICK_WIMAX_NETWORK";
    public static final int WORK_MODE_STATE_0   = 0;
    public static final int WORK_MODE_STATE_1   = 1;
    public static final int WORK_MODE_STATE_2   = 2;
    public static final int WORK_MODE_STATE_3   = 3;
    public static final String EXTRA_MODE = "usbMode";
    /**
     * These values overlap with the next group: TETHERED and FULL are both 1, and SCAN_ONLY and
     * BACKHAUL are both 2. A raw int from getWimaxMode therefore cannot tell those pairs apart by
     * value alone.
     */
    public static final int WIMAX_MODE_NORMAL = 0  ;
    public static final int WIMAX_MODE_TETHERED = 1 ;
    public static final int WIMAX_MODE_SCAN_ONLY = 2 ;
    public static final int WIMAX_MODE_FULL = 1;
    public static final int WIMAX_MODE_BACKHAUL = 2;
    public static final int WIMAX_MODE_DM_NORMAL = 3;
    public static final int WIMAX_MODE_DM_BACKHAUL = 4;
    public static final int WIMAX_FACTORY_DEFAULT_GDB = 0x0 ; 
    public static final int WIMAX_FACTORY_DEFAULT_ODB = 0x01 ;
    public static final int WIMAX_FACTORY_DEFAULT_ALL = 0x02 ;
    /**
     * Every wrapper dereferences this without a null check, so the constructor must receive a
     * non-null service. A NullPointerException is not caught by the RemoteException handlers.
     */
    IWimaxManager mService;
    Handler mHandler;
    /**
     * Shared by every WimaxLock and MulticastLock created from this manager. It is read and
     * written only inside synchronized (WimaxManager.this), so locks on different Binder monitors
     * still update it one at a time.
     */
    private int mActiveLockCount;
    /**
     * An acquire that finds 50 locks already counted undoes its service call and throws
     * UnsupportedOperationException.
     */
    private static final int MAX_ACTIVE_LOCKS = 50;
    
    /**
     * Of these codes, the shown code produces only INVALID_PARAMETER_PASSED (6), from connect, and
     * METHOD_NOT_IMPLEMENTED (-1). The -1 is the initial result of int-returning wrappers, so it
     * is what callers see when the remote call throws.
     */
    private static final int INDICATES_SUCCESSFUL_COMPLETION_OF_THE_OPERATION =  0;
    private static final int DEVICE_ALREADY_CONNECTED = 1;
    private static final int COVERAGE_NOT_AVAILABLE = 2;
    private static final int ROAMING_NOT_SUPPORTED = 3;
    private static final int AUTHENTICATION_FAILED = 4;
    private static final int DEVICE_NOT_PROVISIONED = 5;
    private static final int INVALID_PARAMETER_PASSED = 6;
    private static final int LINK_NOT_CONNECTED = 7;
    private static final int LINK_ALREADY_CONNECTED = 8;
    private static final int INVALID_DEVICE_PROFILE = 9;
    private static final int CONNECTION_IN_PROGRESS = 10;
    private static final int SYNCHRONOUS_SCAN_REQUEST_TAKING_TOO_LONG = 11;
    private static final int WIMAX_RADIO_OVERHEAT = 12;
    private static final int RADIO_POLICY_VIOLATED = 13;
    private static final int RADIO_IS_TURNED_OFF = 14;
    private static final int METHOD_NOT_IMPLEMENTED = -1;
    private static final String TAG = "WimaxManager";

    /**
     * setVirtualIdleWhileAPsleep accepts only these two values. Any other byte returns -2 and
     * never reaches the service.
     */
    public static final int WIMAX_VI_WHILE_AP_SLEEP = 0;
    public static final int WIMAX_IDLE_WHILE_AP_SLEEP = 1;

    public WimaxManager(IWimaxManager service, Handler handler) {
        mService = service;
        mHandler = handler;
    }
    
    /**
     * Returns null when the remote call fails, so callers must null-check before reading the
     * WimaxInfo.
     */
    public WimaxInfo getConnectionInfo() {
        WimaxInfo res = null;
        try {
            res = mService.getConnectionInfo();
        } catch (RemoteException e) {}
        return res;
    }
    
    public int[] getNetworkEntryCompleteTimes() {
        int[] res = null;
        try {
            res = mService.getNetworkEntryCompleteTimes();
        } catch (RemoteException e) {}
        return res;
    }
    
    public DhcpInfo getDhcpInfo() {
        DhcpInfo res = null;
        
        try {
            res = mService.getDhcpInfo();
        } catch (RemoteException e) {
        }
        return res;
    }

    public void getNeighborList() {
        try {
            mService.getNeighborList();
        } catch (RemoteException e) {
          Log.e(TAG,"------getNeighborList RemoteException----------------");
        }
    }

    public void getRadioInfo() {
        try {
            mService.getRadioInfo();
        } catch (RemoteException e) {
          Log.e(TAG,"------getRadioInfo RemoteException----------------");
        }
    }

    /**
     * Sends exactly the same mService.getRadioInfo() request as getRadioInfo; only the logged text
     * differs.
     */
    public void getRadioInfoTemperature() {
        try {
            mService.getRadioInfo();
        } catch (RemoteException e) {
          Log.e(TAG,"------getRadioInfoTemperature RemoteException----------------");
        }
    }
    
    /**
     * getRadioInfo and getRadioInfoTemperature return nothing, so this separate call is the shown
     * way to obtain a RadioInfo. It gives null if the call fails.
     */
    public RadioInfo getRadioInfoResponse() {
        RadioInfo res = null;
        try {
            res = mService.getRadioInfoResponse();
        } catch (RemoteException e) {}
        return res;
    }

    /**
     * The failure fallback 0 equals WORK_MODE_STATE_0, so a failed call looks like state 0 to the
     * caller.
     */
    public int getWorkModeState() {
        int res = 0;
        try {
            res = mService.getWorkModeState();
        } catch (RemoteException e) {}
        return res;
    }

    public boolean setWorkModeState(int mode) {
        boolean res = false;
        try {
            res = mService.setWorkModeState(mode);
        } catch (RemoteException e) {}
        return res;
    }

    public void getMruList() {
        try {
            mService.getMruList();
        } catch (RemoteException e) {
          Log.e(TAG,"------getMruList RemoteException----------------");
        }
    }

    /**
     * Counterpart of the void getMruList request. It returns null on a RemoteException.
     */
    public List<MruList> getMruListRsp() {
        List<MruList> res = null;
        try {
            res = mService.getMruListRsp();
        } catch (RemoteException e) {}
        return res;
    }

    /**
     * Flattens MRU entries into one string and sends it with the count. Each entry becomes
     * "centerfrequency#bw#fft#@", so an entry of 2496000, 10 and 8 yields "2496000#10#8#@", and
     * two entries are simply concatenated. The byte fields print as signed decimals, so a byte
     * 0x80 appears as "-128". It returns false without contacting the service when size differs
     * from the list length, and on a RemoteException.
     */
    public boolean getMruUpdate(List<MruList> mruList, int size) {
        Log.d("getMruUpdate", "getMruUpdate nSize : " + size);
        boolean bRet = false;
        try {
            // With size 0 the list is never read, so it may be empty or null, and an empty string
            // is sent.
            if (size == 0) {
                bRet = mService.getMruUpdate("", size);
            } else {
                int iSize = mruList.size();
                // A size that disagrees with mruList.size() is rejected here. For example, size 3
                // with a two-entry list returns false, and so does any negative size.
                if (size != iSize) {
                    bRet = false;
                } else {
                    String strUpdate = "";
                    for (int i=0; i< size; i++) {
                        MruList entry = mruList.get(i);
                        int cf = entry.getCenterfrequency();
                        strUpdate = strUpdate + cf;
                        strUpdate = strUpdate + "#";
                        byte bw = entry.getBW();
                        strUpdate = strUpdate + bw;
                        strUpdate = strUpdate + "#";
                        byte fft = entry.getFFTSize();
                        strUpdate = strUpdate + fft;
                        // "#@" closes every entry, including the last, so a non-empty update
                        // string always ends in "@".
                        strUpdate = strUpdate + "#@";
                    }
                    bRet = mService.getMruUpdate(strUpdate, size);
                }
            }
        } catch (RemoteException e) {}
        return bRet;
    }

    public void setMruWorking(boolean bStatus) {
        try {
            mService.setMruWorking(bStatus);
        } catch (RemoteException e) {
          Log.e(TAG,"------setMruWorking RemoteException----------------");
        }
    }

    public boolean getPersistedWimaxEnabled() {
        boolean res = false;
        try {
            res = mService.getPersistedWimaxEnabled();
        } catch (RemoteException e) {}
        return res;
    }

    /**
     * Returns the service's answer, or false if the call throws. A false therefore does not show
     * whether the request reached the service.
     */
    public boolean setWimaxEnabled(boolean enable) {
        boolean res = false;
        try {
            res = mService.setWimaxEnabled(enable);
        } catch (RemoteException e) {}
        return res;
    }

    /**
     * Reads the service's getWimaxEnabledStatus. If that throws, the preset WIMAX_STATUS_UNKNOWN
     * is returned rather than a disabled status.
     */
    public int getWimaxStatus() {
        int res = WIMAX_STATUS_UNKNOWN;
        try {
            res = mService.getWimaxEnabledStatus();
        } catch (RemoteException e) {}
        return res;
    }

    public void setWimaxStatus(int status) {
        try {
            mService.setWimaxStatus(status);
        } catch (RemoteException e) {
          Log.e(TAG,"------setWimaxStatus RemoteException----------------");
        }
    }

    /**
     * False not only for DISABLED but also for DISABLING, ENABLING, UNKNOWN and a failed remote
     * call.
     */
    public boolean isWimaxEnabled() {
        return getWimaxStatus() == WIMAX_STATUS_ENABLED;
    }

    /**
     * Unlike the other wrappers, the failure value is set in the catch block, so the result is
     * WimaxState.UNKNOWN rather than null.
     */
    public WimaxState getWimaxState() {
        WimaxState res;
        try {
            res = mService.getWimaxState();
        } catch (RemoteException e) {
            res = WimaxState.UNKNOWN;
        }
        return res;
    } 

    /**
     * Only numLevels == 4 is computed, and cinr is ignored. Any other level count returns 6, which
     * lies outside the 0..3 range that CheckRSSILevel produces. For example, rssi -80 with 4
     * levels gives 1, and the same rssi with 5 levels gives 6.
     */
    public static int calculateSignalLevel(int rssi, int cinr, int numLevels) {
        int iRes;
        if (numLevels != 4) {
            iRes = 6;
        } else {
            iRes = CheckRSSILevel(rssi);
        }
        return iRes;
    } 
    /**
     * Buckets RSSI in dBm: below -93 gives 0, -93 up to but not including -75 gives 1, -75 up to
     * but not including -60 gives 2, and -60 or more gives 3. A boundary value belongs to the
     * higher bucket, so -75 maps to 2 and -93 maps to 1.
     */
    private static int CheckRSSILevel(int iRS){
        int iRes = 0;
        
        if(iRS < -93){
            iRes = 0;
        } else if((-93 <= iRS )&&(iRS < -75)) {
            iRes = 1;
        } else if((-75 <= iRS)&&(iRS < -60)) {
            iRes = 2;
        } else if(-60 <= iRS){
            iRes = 3;
        } else {
            iRes = 3;
        }
        
        return iRes;
    }

    /**
     * Passes empty strings for every argument. The empty roamingNSP passes connect's check, so the
     * request reaches the service with empty NSP names and credentials.
     */
    public int connectDefaultNetwork() {
        String homeNSP = "";
        String roamingNSP = "";
        String userName = "";
        String passWord = "";
        int result = connect(homeNSP, roamingNSP, userName, passWord);
        return result;
    }

    /**
     * A roamingNSP that is not exactly "" returns INVALID_PARAMETER_PASSED (6) without calling the
     * service. Because "".equals(null) is false, a null roamingNSP is rejected the same way. A
     * RemoteException leaves METHOD_NOT_IMPLEMENTED (-1).
     */
    public int connect(String homeNSP, String roamingNSP, String userName, String passWord) {
        int res = METHOD_NOT_IMPLEMENTED;
        try {
            if (!"".equals(roamingNSP)) {
                res = INVALID_PARAMETER_PASSED;
            } else {
                res = mService.connect(homeNSP, roamingNSP, userName, passWord);
            }
        } catch (RemoteException e) {}
        return res;
    }

    public boolean disconnect() {
        boolean res = false;
        try {
            res = mService.disconnect();
        } catch (RemoteException e) {}
        return res;
    }

    /**
     * The no-argument form scans with isNormalMode set to false.
     */
    public boolean startScan() {
        return startScan(false);
    }

    public boolean startScan(boolean isNormalMode) {
        boolean res = false;
        try {
            res = mService.startScan(isNormalMode);
        } catch (RemoteException e) {}
        return res;
    }

    public boolean CheckWimaxState() {
        boolean res = false;
        try {
            res = mService.CheckWimaxState();
        } catch (RemoteException e) {}
        return res;
    }

    /**
     * Returns the raw difference, which is positive when A is stronger. For example, -60 against
     * -80 gives 20, and equal readings give 0.
     */
    public static int compareSignalLevel(int rssiA, int rssiB) {
        return rssiA - rssiB;
    }

    public void release_sWakeLock() {
        try {
            mService.release_sWakeLock();
        } catch (RemoteException e) {
          Log.e(TAG,"------release_sWakeLock RemoteException----------------");
        }
    }

    /**
     * The failure fallback 0 equals WIMAX_MODE_NORMAL, so a failed call reads as normal mode.
     */
    public int getWimaxMode() {
        int res = 0;
        try {
            res = mService.getWimaxMode();
        } catch (RemoteException e) {}
        return res;
    }

    public int setWimaxMode(int mode, boolean immediately) {
        int res = METHOD_NOT_IMPLEMENTED;
        try {
            res = mService.setWimaxMode(mode, immediately);
        } catch (RemoteException e) {}
        return res;
    }

    public boolean checkUSBstate() {
        boolean res = false;
        try {
            res = mService.checkUSBstate();
        } catch (RemoteException e) {}
        return res;
    }

    public List<NspInfo> getAvailableNetworks() {
        List<NspInfo> res = null;
        try {
            res = mService.getAvailableNetworks();
        } catch (RemoteException e) {}
        return res;
    } 

    public List<NspInfo> getNetworkList() {
        List<NspInfo> res = null;
        try {
            res = mService.getNetworkList();
        } catch (RemoteException e) {}
        return res;
    } 

    public NspInfo getConnectedNSP() {
        NspInfo res = null;
        try {
            res = mService.getConnectedNSP();
        } catch (RemoteException e) {}
        return res;
    } 
    
    public ConnectionStatistics getConnectionStatistics() {
        ConnectionStatistics res = null;
        try {
            res = mService.getConnectionStatistics();
        } catch (RemoteException e) {}
        return res;
    } 

    public DeviceInfo getDeviceInformation() {
        DeviceInfo res = null;
        try {
            res = mService.getDeviceInformation();
        } catch (RemoteException e) {}
        return res;
    } 

    // for ODB
    public int makeOdbTlvData(byte[] buf, int curIdx, int totalBufLen, int tag, int tlvDataLength, byte[] tlvValue) {
        int res = METHOD_NOT_IMPLEMENTED;
        try {
            res = mService.makeOdbTlvData(buf, curIdx, totalBufLen, tag, tlvDataLength, tlvValue);
        } catch (RemoteException e) {}
        return res;
    }
    
    /**
     * Like the other Odb requests below, this returns the service's int result, or -1 when the
     * remote call throws.
     */
    public int OdbReadReq(byte[] data) {
        int res = METHOD_NOT_IMPLEMENTED;
        try {
            res = mService.OdbReadReq(data);
        } catch (RemoteException e) {}
        return res;
    } 

    public int OdbWriteReq(byte[] data) {
        int res = METHOD_NOT_IMPLEMENTED;
        try {
            res = mService.OdbWriteReq(data);
        } catch (RemoteException e) {}
        return res;
    } 
    
    public int OdbUpdateReq() {
        int res = METHOD_NOT_IMPLEMENTED;
        try {
            res = mService.OdbUpdateReq();
        } catch (RemoteException e) {}
        return res;
    }

    public int OdbAddReq(byte[] data) {
        int res = METHOD_NOT_IMPLEMENTED;
        try {
            res = mService.OdbAddReq(data);
        } catch (RemoteException e) {}
        return res;
    }    
    
    public int OdbDeleteReq(byte[] data) {
        int res = METHOD_NOT_IMPLEMENTED;
        try {
            res = mService.OdbDeleteReq(data);
        } catch (RemoteException e) {}
        return res;
    }

    public boolean setFactoryDefault(int type) {
        boolean res = false;
        try {
            res = mService.setFactoryDefault(type);
        } catch (RemoteException e) {}
        return res;
    } 

    /**
     * The byte is widened to int for the comparison, so only 0 and 1 reach the service. For
     * example, state 2 returns -2, and a RemoteException leaves -1.
     */
    public int setVirtualIdleWhileAPsleep(byte state) {
        int res = METHOD_NOT_IMPLEMENTED;
        try {
            if ( !(( state == WIMAX_VI_WHILE_AP_SLEEP )||(state == WIMAX_IDLE_WHILE_AP_SLEEP)) ) {
                res = -2;
            } else {
                res = mService.setVirtualIdleWhileAPsleep(state);
            }
        } catch (RemoteException e) {}
        return res;
    } 
    
    public int getNetworkConnectionSetting() {
        int res = 0;
        try {
            res = mService.getNetworkConnectionSetting();
        } catch (RemoteException e) {}
        return res;
    } 

    /**
     * The new lock starts unheld with reference counting on. No service call happens until
     * acquire.
     */
    public WimaxLock createWimaxLock(int lockType, String tag) {
        return new WimaxLock(lockType, tag);
    }
    
    /**
     * Uses lock type 1 for the service's acquireWimaxLock call.
     */
    public WimaxLock createWimaxLock(String tag) {
        return new WimaxLock(1, tag);
    }
    
    public MulticastLock createMulticastLock(String tag) {
        return new MulticastLock(tag);
    }
    
    public boolean isMulticastEnabled() {
        boolean res = false;
        try {
            res = mService.isMulticastEnabled();
        } catch (RemoteException e) {}
        return res;
    } 
    
    /**
     * Returns -1 if the call throws. readStaticIP uses "error" and deleteStaticIP uses -1 as their
     * failure values.
     */
    public int saveStaticIP(String ip,String gateway,String netmask,String dns1,String dns2 ) {
        int result = -1;
        try {
            result = mService.saveStaticIP(ip,gateway,netmask,dns1,dns2);
        } catch (RemoteException e) {}
        return result;
    }
    
    public String readStaticIP(int opt) {
        String result = "error";
        try {
            result = mService.readStaticIP(opt);
        } catch (RemoteException e) {}
        return result;
    }

    public int deleteStaticIP() {
        int result = -1;
        try {
            result = mService.deleteStaticIP();
        } catch (RemoteException e) {}
        return result;
    }
    
    /**
     * This lock defaults to reference counting. The acquire that brings the count from zero to one
     * calls the service. The release that brings the count back to zero releases the lock. Active
     * locks share mActiveLockCount with WimaxLock, so both kinds count toward MAX_ACTIVE_LOCKS
     * together.
     */
    public class   MulticastLock {
        /**
         * Identifies this lock to the service and serves as the monitor guarding mRefCount and
         * mHeld. Each lock therefore serializes its own acquire and release without blocking other
         * locks.
         */
        private final IBinder mBinder;
        private int mRefCount;
        private boolean mRefCounted;
        private boolean mHeld;
        private String mTag;
        
        private MulticastLock(String tag) {
            mTag = tag;
            mBinder = new Binder();
            mRefCount = 0;
            mRefCounted = true;
            mHeld = false;
        }
        
        /**
         * The service is called before the cap check. When 50 locks are already counted, the lock
         * is handed back to the service and UnsupportedOperationException escapes before mHeld is
         * set, while mRefCount keeps its increment. If the service call throws a RemoteException,
         * the failure is logged, mActiveLockCount is not incremented, and mHeld is still set to
         * true.
         */
        public void acquire() {
            synchronized(mBinder) {
                boolean acquire = false;
                // In counted mode, only the first acquire calls acquireMulticastLock, so
                // mActiveLockCount grows once per held lock.
                if (mRefCounted) {
                    mRefCount++;
                    acquire = (mRefCount == 1);
                } else {
                    // Without counting, repeated acquires on a held lock do nothing, and a single
                    // release frees it.
                    acquire = !mHeld;
                }
                
                if (acquire) {
                    try {
                        mService.acquireMulticastLock(mBinder, mTag);
                        synchronized (WimaxManager.this) {
                            if (mActiveLockCount >= MAX_ACTIVE_LOCKS) {
                                // releaseMulticastLock takes no token, unlike releaseWimaxLock,
                                // which is given mBinder.
                                mService.releaseMulticastLock();
                                throw new UnsupportedOperationException(
                                       "Exceeded maximum number of wimax locks");
                            }
                            mActiveLockCount++;
                        }
                    } catch (RemoteException e) {
                      Log.e(TAG,"------MulticastLock - acquire RemoteException----------------");
                    }
                    mHeld = true;
                }
            }
        }
        
        /**
         * In counted mode, acquiring twice and releasing once leaves the count at 1 with the lock
         * still held. The second release reaches 0 and calls the service. A third release drops
         * the count to -1, makes no service call, and then throws.
         */
        public void release() {
            synchronized(mBinder) {
                boolean release = false;
                if (mRefCounted) {
                    mRefCount--;
                    release = (mRefCount == 0);
                } else {
                    release = mHeld;
                }
                if (release) {
                    try {
                        mService.releaseMulticastLock();
                        synchronized (WimaxManager.this) {
                            mActiveLockCount--;
                        }
                    } catch (RemoteException e) {
                      Log.e(TAG,"------MulticastLock - release RemoteException----------------");
                    }
                    mHeld = false;
                }
                // This check comes after the release step, so an over-release throws only once no
                // service release was made. The count stays negative afterwards. In non-counted
                // mode mRefCount is never changed, so this check never fires there.
                if (mRefCount < 0) {
                    throw new RuntimeException("MulticastLock under-locked "
                            + mTag);
                }
            }
        }
        
        /**
         * Switching modes keeps mRefCount as it is. In non-counted mode only mHeld decides whether
         * acquire and release reach the service.
         */
        public void setReferenceCounted(boolean refCounted) {
            mRefCounted = refCounted;
        }
        
        public boolean isHeld() {
            synchronized (mBinder) {
                return mHeld;
            }
        }

        /**
         * Produces text such as "MulticastLock{ 1a2b3c; held; refcounted: refcount = 2 }". The
         * first part is the hex identity hash, and "held; " is omitted when the lock is not held.
         */
        public String toString() {
            synchronized (mBinder) {
                String s = Integer.toHexString(System.identityHashCode(this)) + "; ";
                s += mHeld ? "held; " : "";
                String refCountInfo;
                if (mRefCounted) {
                    refCountInfo = "refcounted: refcount = " + mRefCount;
                } else {
                    refCountInfo = "not refcounted";
                }
                s += refCountInfo;
                return "MulticastLock{ " + s + " }";
            }
        }

        /**
         * Turning counting off first makes release depend only on mHeld. A still-held lock is
         * released once whatever its count, and an unheld lock causes no service call.
         */
        protected void finalize() throws Throwable {
            super.finalize();
            setReferenceCounted(false);
            release();
        }
    }


    /**
     * Uses the same acquire and release protocol as MulticastLock, but sends mLockType when
     * acquiring and its Binder token when releasing. Its finalize releases a held lock directly
     * instead of going through release().
     */
    public class WimaxLock {
        private final IBinder mBinder;
        private int mRefCount;
        private boolean mRefCounted;
        private boolean mHeld;
        private String mTag;   
        /**
         * Given to the service on every acquire. The one-argument createWimaxLock sets it to 1.
         */
        int mLockType;
        
        private WimaxLock(int lockType, String tag) {
            mTag = tag;
            mLockType = lockType;
            mBinder = new Binder();
            mRefCount = 0;
            mRefCounted = true;
            mHeld = false;
        }
        
        public void acquire() {
            synchronized(mBinder) {
                boolean acquire = false;
                if (mRefCounted) {
                    mRefCount++;
                    acquire = (mRefCount == 1);
                } else {
                    acquire = !mHeld;
                }
                
                if (acquire) {
                    try {
                        // As in MulticastLock, the service call precedes the cap check. At the
                        // cap, the token is released back to the service before the exception is
                        // thrown.
                        mService.acquireWimaxLock(mBinder, mLockType, mTag);
                        synchronized (WimaxManager.this) {
                            if (mActiveLockCount >= MAX_ACTIVE_LOCKS) {
                                mService.releaseWimaxLock(mBinder);
                                throw new UnsupportedOperationException(
                                       "Exceeded maximum number of Wimax locks");
                            }
                            mActiveLockCount++;
                        }
                    } catch (RemoteException e) {
                      Log.e(TAG,"------WimaxLock - acquire RemoteException----------------");
                    }
                    mHeld = true;
                }
            }
        }
        
        public void release() {
            synchronized(mBinder) {
                boolean release = false;
                if (mRefCounted) {
                    // Each release in counted mode decrements. Only the step from 1 to 0 releases
                    // the token through the service and lowers mActiveLockCount.
                    mRefCount--;
                    release = (mRefCount == 0);
                } else {
                    release = mHeld;
                }
                if (release) {
                    try {
                        mService.releaseWimaxLock(mBinder);
                        synchronized (WimaxManager.this) {
                            mActiveLockCount--;
                        }
                    } catch (RemoteException e) {
                      Log.e(TAG,"------WimaxLock - release RemoteException----------------");
                    }
                    mHeld = false;
                }
                // Reached only after the release decision, so a count of -1 throws without any
                // service call for that extra release.
                if (mRefCount < 0) {
                    throw new RuntimeException("WimaxLock under-locked "
                            + mTag);
                }
            }
        }
        
        public void setReferenceCounted(boolean refCounted) {
            mRefCounted = refCounted;
        }
        
        public boolean isHeld() {
            synchronized (mBinder) {
                return mHeld;
            }
        }

        public String toString() {
            synchronized (mBinder) {
                String s = Integer.toHexString(System.identityHashCode(this)) + "; ";
                s += mHeld ? "held; " : "";
                String refCountInfo;
                if (mRefCounted) {
                    refCountInfo = "refcounted: refcount = " + mRefCount;
                } else {
                    refCountInfo = "not refcounted";
                }
                s += refCountInfo;
                return "WimaxLock{ " + s + " }";
            }
        }
        
        /**
         * Checks mHeld under the lock's monitor and releases a held token directly. This avoids
         * the under-lock exception that release() could throw from a negative count. mHeld and
         * mRefCount are left unchanged.
         */
        protected void finalize() throws Throwable {
            super.finalize();
            synchronized(mBinder) {
                if (mHeld) {
                    try {
                        mService.releaseWimaxLock(mBinder);
                        synchronized (WimaxManager.this) {
                            mActiveLockCount--;
                        }
                    } catch (RemoteException e) {
                      Log.e(TAG,"------WimaxLock - finalize RemoteException----------------");
                    }
                }
            }
        }
    }
}
