/*
 * Declares every WiMAX operation as a remote call that may throw RemoteException. The calls cover
 * power and status, scanning and connecting, connection and device details, radio and MRU queries,
 * work modes, ODB database requests, static IP storage, and wake and multicast locks. Several
 * queries come in pairs: a boolean method only asks the driver, and a second method reads the
 * answer it stored.
 */
package android.net.wimax;

import android.net.DhcpInfo;
import android.net.wimax.structs.NspInfo;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

/**
 * The WiMAX service that WimaxManager forwards every call to.
 */
public interface IWimaxManager {
    WimaxInfo getConnectionInfo() throws RemoteException;
    int[] getNetworkEntryCompleteTimes() throws RemoteException;
    DhcpInfo getDhcpInfo() throws RemoteException;
    boolean getNeighborList() throws RemoteException;
    /**
     * Starts a radio info request. getRadioInfoResponse then reads the RadioInfo the answer left
     * behind, which WimaxService takes from WimaxNative.radioInfo.
     */
    boolean getRadioInfo() throws RemoteException;
    RadioInfo getRadioInfoResponse() throws RemoteException;
    int getWorkModeState() throws RemoteException;
    boolean setWorkModeState(int mode) throws RemoteException;
    /**
     * In WimaxService this clears the stored list and asks the driver again; getMruListRsp reads
     * whatever entries are there by then.
     */
    boolean getMruList() throws RemoteException;
    List<MruList> getMruListRsp() throws RemoteException;
    /**
     * mruList packs size entries as centerFrequency#bandwidth#fftSize, with the entries separated
     * by @.
     */
    boolean getMruUpdate(String mruList, int size) throws RemoteException;
    void setMruWorking(boolean bStatus) throws RemoteException;
    boolean getPersistedWimaxEnabled() throws RemoteException;
    boolean setWimaxEnabled(boolean enable) throws RemoteException;
    int getWimaxEnabledStatus() throws RemoteException;
    void setWimaxStatus(int status) throws RemoteException;
    WimaxState getWimaxState() throws RemoteException;
    int connect(String homeNSP, String roamingNSP, String userName, String passWord) throws RemoteException;
    boolean disconnect() throws RemoteException;
    boolean startScan(boolean isNormalMode) throws RemoteException;
    boolean CheckWimaxState() throws RemoteException;
    void release_sWakeLock() throws RemoteException;
    int getWimaxMode() throws RemoteException;
    /**
     * WimaxService returns 0 when the driver accepted the mode and -1 otherwise.
     */
    int setWimaxMode(int mode, boolean immediately) throws RemoteException;
    boolean checkUSBstate() throws RemoteException;
    List<NspInfo> getAvailableNetworks() throws RemoteException;
    List<NspInfo> getNetworkList() throws RemoteException;
    NspInfo getConnectedNSP() throws RemoteException;
    ConnectionStatistics getConnectionStatistics() throws RemoteException;
    DeviceInfo getDeviceInformation() throws RemoteException;
    /**
     * Writes one tag-length-value record into buf and returns the next free index, or -1 when the
     * record would not fit.
     */
    int makeOdbTlvData(byte[] buf, int curIdx, int totalBufLen, int tag, int tlvDataLength, byte[] tlvValue) throws RemoteException;
    int OdbReadReq(byte[] data) throws RemoteException;
    int OdbWriteReq(byte[] data) throws RemoteException;
    int OdbUpdateReq() throws RemoteException;
    int OdbAddReq(byte[] data) throws RemoteException;
    int OdbDeleteReq(byte[] data) throws RemoteException;
    boolean setFactoryDefault(int type) throws RemoteException;
    int setVirtualIdleWhileAPsleep(byte state) throws RemoteException;
    int getNetworkConnectionSetting() throws RemoteException;
    boolean isMulticastEnabled() throws RemoteException;
    int saveStaticIP(String ip, String gateway, String netmask, String dns1, String dns2) throws RemoteException;
    String readStaticIP(int opt) throws RemoteException;
    int deleteStaticIP() throws RemoteException;
    void acquireMulticastLock(IBinder binder, String tag) throws RemoteException;
    void releaseMulticastLock() throws RemoteException;
    boolean acquireWimaxLock(IBinder binder, int lockType, String tag) throws RemoteException;
    boolean releaseWimaxLock(IBinder binder) throws RemoteException;
}
