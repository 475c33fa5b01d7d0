/*
 * Holds one network's signal and identity values: CINR and RSSI both raw and converted, the NSP
 * name, id and realm, the base station and NAP ids, and an activated flag. setValue replaces all
 * ten at once and there are no single setters, so an object read before setValue shows zeros,
 * nulls and false.
 */
package android.net.wimax.structs;

/**
 * One WiMAX network (NSP) as the driver hears it.
 */
public class NspInfo {
    private int mCinr;
    private int mCinrInDB;
    private String mName;
    private int mNspId;
    private String mRealm;
    private int mRssi;
    private int mRssiInDBm;
    private boolean mActivated;
    private String mBaseStationId;
    private int mNapId;

    /**
     * The arguments are positional and several are int, so swapped values still compile.
     */
    public void setValue(int cinr, int cinrInDB, String name, int nspId, String realm, int rssi,
            int rssiInDBm, boolean activated, String baseStationId, int napId) {
        mCinr = cinr;
        mCinrInDB = cinrInDB;
        mName = name;
        mNspId = nspId;
        mRealm = realm;
        mRssi = rssi;
        mRssiInDBm = rssiInDBm;
        mActivated = activated;
        mBaseStationId = baseStationId;
        mNapId = napId;
    }

    public int getCinr() {
        return mCinr;
    }

    public int getCinrInDB() {
        return mCinrInDB;
    }

    public String getName() {
        return mName;
    }

    public int getNspId() {
        return mNspId;
    }

    public String getRealm() {
        return mRealm;
    }

    public int getRssi() {
        return mRssi;
    }

    public int getRssiInDBm() {
        return mRssiInDBm;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public String getBaseStationId() {
        return mBaseStationId;
    }

    public int getNapId() {
        return mNapId;
    }
}
