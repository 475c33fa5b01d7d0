/*
 * Holds the latest WiMAX state, its connection-progress detail and the enable status, and turns
 * each change or driver event into an Intent broadcast on its Context. The package-private notify
 * and send methods are the entry points for driver events, and WimaxService reads the stored
 * values through the getters. The constructor starts a WimaxMonitor bound to this tracker. A
 * partial wake lock can be taken and dropped without a double acquire or release.
 */
package android.net.wimax;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkStateTracker;
import android.net.wimax.DeviceStatusInfo.ConnectionProgressInfo;
import android.net.wimax.structs.NspInfo;
import android.os.PowerManager;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Keeps the WiMAX state, its detail and the WiMAX status, and broadcasts what WimaxMonitor reports
 * from the driver.
 */
public class WimaxStateTracker extends NetworkStateTracker {
    private static final String TAG = "WimaxStateTracker";

    private final Context mContext;
    private final WimaxMonitor mWimaxMonitor;
    private final PowerManager.WakeLock mWakeLock;
    private WimaxState mWimaxState = WimaxState.UNKNOWN;
    /**
     * Null until the first notifyStateChange, so any check against it must allow for null.
     */
    private ConnectionProgressInfo mStateDetail;
    private int mWimaxStatus = WimaxManager.WIMAX_STATUS_DISABLED;

    public WimaxStateTracker(Context context) {
        mContext = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. It is created once
        // and reused.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWimaxMonitor = new WimaxMonitor(this);
        mWimaxMonitor.startMonitoring();
    }

    public WimaxState getWimaxState() {
        return mWimaxState;
    }

    public ConnectionProgressInfo getStateDetail() {
        return mStateDetail;
    }

    public int getWimaxStatus() {
        return mWimaxStatus;
    }

    public void setWimaxStatus(int status) {
        Intent intent = new Intent(WimaxManager.WIMAX_STATUS_CHANGED_ACTION);
        // The old status goes into the Intent before the field is overwritten, so receivers get
        // both the previous and the new value. Every call broadcasts, even when the status is
        // unchanged.
        intent.putExtra(WimaxManager.EXTRA_PREVIOUS_WIMAX_STATUS, mWimaxStatus);
        intent.putExtra(WimaxManager.EXTRA_WIMAX_STATUS, status);
        mWimaxStatus = status;
        mContext.sendBroadcast(intent);
    }

    void notifyStateChange(WimaxState state, ConnectionProgressInfo info) {
        // State and detail are stored before the broadcast, so a receiver that queries back sees
        // the new values.
        mWimaxState = state;
        mStateDetail = info;
        Intent intent = new Intent(WimaxManager.WIMAX_STATE_CHANGED_ACTION);
        intent.putExtra(WimaxManager.EXTRA_WIMAX_STATE, state);
        intent.putExtra(WimaxManager.EXTRA_WIMAX_STATE_DETAIL, info);
        mContext.sendBroadcast(intent);
    }

    void notifyDriverStarted() {
        // A driver start or stop sets the final status directly, through the same broadcast path
        // that WimaxService uses.
        setWimaxStatus(WimaxManager.WIMAX_STATUS_ENABLED);
    }

    void notifyDriverStopped() {
        setWimaxStatus(WimaxManager.WIMAX_STATUS_DISABLED);
    }

    void notifyAuthFail(int errorCode, String error) {
        // The text message is only logged; receivers get just the error code.
        Log.d(TAG, "authentication failed: " + errorCode + " " + error);
        mContext.sendBroadcast(new Intent(WimaxManager.WIMAX_AUTH_ERROR)
                .putExtra(WimaxManager.EXTRA_WIMAX_AUTH_ERROR, errorCode));
    }

    void notifyIpRenew() {
        mContext.sendBroadcast(new Intent(WimaxManager.NETWORK_IP_CHANGED_ACTION));
    }

    void sendMruListBroadcast(int size) {
        mContext.sendBroadcast(new Intent(WimaxManager.WIMAX_RESPONSE_ACTION)
                .putExtra(WimaxManager.EXTRA_WIMAX_MRU_LIST, size));
    }

    void sendMruUpdateBroadcast(int subType, int errorValue) {
        mContext.sendBroadcast(new Intent(WimaxManager.WIMAX_RESPONSE_ACTION)
                .putExtra(WimaxManager.EXTRA_WIMAX_MRU_UPDATE_SUBTYPE, subType)
                .putExtra(WimaxManager.EXTRA_WIMAX_MRU_UPDATE_ERRORVALUE, errorValue));
    }

    /**
     * respData holds the driver's marker byte followed by its reply; odbMngState is -1 for an error.
     */
    void notifyOMADMResponse(ByteBuffer respData, int success, int odbMngState) {
        // Receivers get the whole backing array of respData, marker byte included, whatever its
        // position or limit, together with odbMngState.
        mContext.sendBroadcast(new Intent(WimaxManager.WIMAX_RESPONSE_ACTION)
                .putExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_STATE, odbMngState)
                .putExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_DATA, respData.array()));
    }

    void notifyRadioInfoResponse() {
        mContext.sendBroadcast(new Intent(WimaxManager.WIMAX_RESPONSE_ACTION)
                .putExtra(WimaxManager.EXTRA_WIMAX_RADIO_INFO, WimaxNative.radioInfo));
    }

    /**
     * The RSSI and level are those of the link the driver reports as connected.
     */
    void notifyLinkWeakInformation() {
        NspInfo link = new NspInfo();
        // If the driver leaves link unfilled, its RSSI and CINR stay 0, and those zeros are what
        // gets broadcast.
        WimaxNative.getConnectedNSP(link);
        mContext.sendBroadcast(new Intent(WimaxManager.RSSI_CHANGED_ACTION)
                .putExtra(WimaxManager.EXTRA_NEW_RSSI, link.getRssiInDBm())
                .putExtra(WimaxManager.EXTRA_NEW_SIGNAL_LEVEL,
                        WimaxManager.calculateSignalLevel(link.getRssiInDBm(), link.getCinrInDB(), 4)));
    }

    /**
     * The driver's notice of a mobile-originated call, passed on to the apps as a WiMAX response.
     */
    void notifyMoCallInformation() {
        // The Intent carries no extras, so receivers can tell it apart from other responses only
        // by the missing MRU, OMADM and radio keys.
        mContext.sendBroadcast(new Intent(WimaxManager.WIMAX_RESPONSE_ACTION));
    }

    void acquire_WakeLock() {
        // Checking isHeld first keeps repeated calls from stacking counts, so a single
        // release_WakeLock frees the lock.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    void release_WakeLock() {
        // Releasing a lock that is not held would throw, so this check makes extra calls harmless.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
