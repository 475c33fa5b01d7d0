/*
 * Holds one MRU entry's center frequency, bandwidth and FFT size, which setValue sets together;
 * WimaxService.getMruUpdate parses the same three values from text.
 */
package android.net.wimax;

/**
 * One entry of the modem's most recently used channel list.
 */
public class MruList {
    private int mCenterfrequency;
    private byte mBW;
    private byte mFFTSize;

    public void setValue(int centerfrequency, byte bw, byte fftSize) {
        mCenterfrequency = centerfrequency;
        mBW = bw;
        mFFTSize = fftSize;
    }

    public int getCenterfrequency() {
        return mCenterfrequency;
    }

    public byte getBW() {
        return mBW;
    }

    public byte getFFTSize() {
        return mFFTSize;
    }
}
