/*
 * Holds five radio values that setValue sets together, and each field reads 0 before the first
 * call. It is Serializable so that WimaxStateTracker can put the shared WimaxNative.radioInfo
 * object into a broadcast Intent as an extra.
 */
package android.net.wimax;

import java.io.Serializable;

/**
 * The modem's radio values from its last radio info answer.
 */
public class RadioInfo implements Serializable {
    private int mTemperature;
    private int mIdleMode;
    private int mSleepMode;
    private int mIdleModeTimer;
    private int mPseudoId;

    public void setValue(int temperature, int idleMode, int sleepMode, int idleModeTimer, int pseudoId) {
        mTemperature = temperature;
        mIdleMode = idleMode;
        mSleepMode = sleepMode;
        mIdleModeTimer = idleModeTimer;
        mPseudoId = pseudoId;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public int getIdleMode() {
        return mIdleMode;
    }

    public int getSleepMode() {
        return mSleepMode;
    }

    public int getIdleModeTimer() {
        return mIdleModeTimer;
    }

    public int getPseudoId() {
        return mPseudoId;
    }
}
