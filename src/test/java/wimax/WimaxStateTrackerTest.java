/*
 * Feeds driver callbacks straight into WimaxNative through ShadowWimaxNative's driverCalls and
 * postStatus, mostly without going through WimaxManager. It then checks the broadcasts that come
 * out once idle() runs the main looper. The tests cover how device statuses, with their reasons
 * and progress details, become WimaxState changes, and how the text and byte answers of the radio,
 * MRU and ODB callbacks become response extras. postStatus passes the ordinals of the three enums,
 * so the mappings checked here depend on the order in which those enums declare their constants.
 */
package wimax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static stubs.ShadowWimaxNative.driverCalls;
import static stubs.ShadowWimaxNative.postStatus;

import android.content.Intent;
import android.net.wimax.DeviceStatusInfo.ConnectionProgressInfo;
import android.net.wimax.DeviceStatusInfo.DeviceStatus;
import android.net.wimax.DeviceStatusInfo.StatusReason;
import android.net.wimax.MruList;
import android.net.wimax.RadioInfo;
import android.net.wimax.WimaxManager;
import android.net.wimax.WimaxNative;
import android.net.wimax.WimaxState;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import stubs.ShadowWimaxNative;

/** Driver callbacks -> WimaxMonitor -> WimaxStateTracker -> broadcasts. */
public class WimaxStateTrackerTest extends WimaxTestBase {

    /**
     * Takes (state, detail) pairs in arrival order, one pair per state-changed broadcast. The
     * count check makes an extra or missing broadcast fail even when the listed pairs match. A
     * null detail is expected where the detail extra is absent or null.
     */
    private void assertStates(List<Intent> intents, Object... stateThenDetail) {
        List<Intent> changes = of(WimaxManager.WIMAX_STATE_CHANGED_ACTION, intents);
        assertEquals(stateThenDetail.length / 2, changes.size());
        for (int i = 0; i < changes.size(); i++) {
            assertEquals(stateThenDetail[2 * i], changes.get(i).getSerializableExtra(WimaxManager.EXTRA_WIMAX_STATE));
            assertEquals(stateThenDetail[2 * i + 1], changes.get(i).getSerializableExtra(WimaxManager.EXTRA_WIMAX_STATE_DETAIL));
        }
    }

    /**
     * UnInitialized and Initialized give INITIALIZING and INITIALIZED without detail, and the
     * repeated Initialized adds nothing. Connecting and Data_Connected carry their progress info
     * as detail.
     */
    @Test
    public void normalSequenceIsBroadcastAndTracked() {
        postStatus(DeviceStatus.UnInitialized, StatusReason.Normal, ConnectionProgressInfo.De_registration);
        postStatus(DeviceStatus.Initialized, StatusReason.Normal, ConnectionProgressInfo.De_registration);
        postStatus(DeviceStatus.Initialized, StatusReason.Normal, ConnectionProgressInfo.De_registration);
        postStatus(DeviceStatus.Connecting, StatusReason.Normal, ConnectionProgressInfo.Ranging);
        postStatus(DeviceStatus.Data_Connected, StatusReason.Normal, ConnectionProgressInfo.Registered);
        assertStates(idle(), WimaxState.INITIALIZING, null, WimaxState.INITIALIZED, null,
                WimaxState.CONNECTING, ConnectionProgressInfo.Ranging, WimaxState.CONNECTED, ConnectionProgressInfo.Registered);
        assertEquals(WimaxState.CONNECTED, wimax.getWimaxState());

        // A further Data_Connected with IP_Renew yields one IP-changed broadcast.
        postStatus(DeviceStatus.Data_Connected, StatusReason.Normal, ConnectionProgressInfo.IP_Renew);
        assertEquals(1, of(WimaxManager.NETWORK_IP_CHANGED_ACTION, idle()).size());
    }

    /**
     * With reason Fail, Connecting gives DISCONNECTED and keeps Ranging as detail. UnInitialized
     * gives INITIALIZING with detail DISCONNECTED_USB, and RF_OFF_HW_SW gives DISCONNECTED with
     * detail Abnormal_State, replacing the Ranging that was passed in.
     */
    @Test
    public void failStatusDisconnects() {
        postStatus(DeviceStatus.Connecting, StatusReason.Fail, ConnectionProgressInfo.Ranging);
        postStatus(DeviceStatus.UnInitialized, StatusReason.Fail, ConnectionProgressInfo.Ranging);
        postStatus(DeviceStatus.RF_OFF_HW_SW, StatusReason.Fail, ConnectionProgressInfo.Ranging);
        assertStates(idle(), WimaxState.DISCONNECTED, ConnectionProgressInfo.Ranging,
                WimaxState.INITIALIZING, ConnectionProgressInfo.DISCONNECTED_USB,
                WimaxState.DISCONNECTED, ConnectionProgressInfo.Abnormal_State);
        assertEquals(WimaxState.DISCONNECTED, wimax.getWimaxState());
    }

    /**
     * driverCalls picks the callback by name and argument count only, so the arguments must
     * already have the types WimaxNative declares. Removing the device (false) moves the status
     * from ENABLED to DISABLED. The ODB answer's data gains a leading 1 before the two given
     * bytes, and its state 3 is passed through.
     */
    @Test
    public void driverNoticesReachTheirBroadcasts() {
        wimax.setWimaxEnabled(true);
        idle();
        driverCalls("NotifyAuthFailMsg", 7, "bad key");
        driverCalls("NotifyDeviceInsertRemove", false);
        driverCalls("NotifyOdbMngResponse", new byte[] {5, 6}, 2, 3);
        driverCalls("NotifyMruUpdateMsg", 1, 9);
        List<Intent> intents = idle();

        assertEquals(7, of(WimaxManager.WIMAX_AUTH_ERROR, intents).get(0).getIntExtra(WimaxManager.EXTRA_WIMAX_AUTH_ERROR, 0));
        Intent removed = of(WimaxManager.WIMAX_STATUS_CHANGED_ACTION, intents).get(0);
        assertEquals(WimaxManager.WIMAX_STATUS_ENABLED, removed.getIntExtra(WimaxManager.EXTRA_PREVIOUS_WIMAX_STATUS, 0));
        assertEquals(WimaxManager.WIMAX_STATUS_DISABLED, removed.getIntExtra(WimaxManager.EXTRA_WIMAX_STATUS, 0));
        assertEquals(WimaxManager.WIMAX_STATUS_DISABLED, wimax.getWimaxStatus());
        List<Intent> responses = of(WimaxManager.WIMAX_RESPONSE_ACTION, intents);
        assertEquals(3, responses.get(0).getIntExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_STATE, 0));
        assertArrayEquals(new byte[] {1, 5, 6}, responses.get(0).getByteArrayExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_DATA));
        assertEquals(1, responses.get(1).getIntExtra(WimaxManager.EXTRA_WIMAX_MRU_UPDATE_SUBTYPE, 0));
        assertEquals(9, responses.get(1).getIntExtra(WimaxManager.EXTRA_WIMAX_MRU_UPDATE_ERRORVALUE, 0));
    }

    @Test
    public void radioInfoAnswerWithMissingTrailingFields() {
        // The answer has four of the five #-separated fields; the missing pseudo id stays 0
        // instead of making the parse fail.
        driverCalls("NotifyRadioInfoResponse", "41#1#2#30@");
        RadioInfo info = (RadioInfo) of(WimaxManager.WIMAX_RESPONSE_ACTION, idle()).get(0)
                .getSerializableExtra(WimaxManager.EXTRA_WIMAX_RADIO_INFO);
        assertEquals(41, info.getTemperature());
        assertEquals(30, info.getIdleModeTimer());
        assertEquals(0, info.getPseudoId());
    }

    @Test
    public void mruListAnswerKeepsMissingFieldsZero() {
        // mMruListRsp is a static list on WimaxNative, so it is cleared first so that entries it
        // already holds cannot shift index 1.
        WimaxNative.mMruListRsp.clear();
        // The count 2 is passed through as given. The second entry "2500" lacks bandwidth and FFT
        // size, and both stay 0.
        driverCalls("NotifyMruListMsg", 2, "2600#10#8@2500");
        assertEquals(2, of(WimaxManager.WIMAX_RESPONSE_ACTION, idle()).get(0).getIntExtra(WimaxManager.EXTRA_WIMAX_MRU_LIST, 0));
        MruList second = WimaxNative.mMruListRsp.get(1);
        assertEquals(2500, second.getCenterfrequency());
        assertEquals(0, second.getBW());
        assertEquals(0, second.getFFTSize());
    }

    @Test
    public void linkWeakNoticeCarriesTheConnectedLinksSignal() {
        // The connected link's rssiInDBm of -80 is what the RSSI broadcast carries, with signal
        // level 1. The two link-weak notices, 0 then 1, produce exactly one response broadcast
        // between them.
        onAir("home", "u", "p").rssiInDBm = -80;
        wimax.setWimaxEnabled(true);
        wimax.connect("home", "", "u", "p");
        idle();
        driverCalls("NotifyLinkWeakInformation", 0);
        driverCalls("NotifyLinkWeakInformation", 1);
        List<Intent> intents = idle();
        Intent rssi = of(WimaxManager.RSSI_CHANGED_ACTION, intents).get(0);
        assertEquals(-80, rssi.getIntExtra(WimaxManager.EXTRA_NEW_RSSI, 0));
        assertEquals(1, rssi.getIntExtra(WimaxManager.EXTRA_NEW_SIGNAL_LEVEL, 0));
        assertEquals(1, of(WimaxManager.WIMAX_RESPONSE_ACTION, intents).size());
    }

    /**
     * getUTCTime sends nothing at once; after 10 ms of looper time the shadow holds a yyMMddHHmmss
     * string. Parsed as UTC, it must lie within 2 s of now. The default zone is moved to GMT+05:00
     * so that a time formatted in local time would be five hours off and fail. The finally block
     * restores the zone for the tests that follow.
     */
    @Test
    public void utcTimeIsSentInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            driverCalls("getUTCTime");
            assertNull(ShadowWimaxNative.utcTime);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long sent = format.parse(ShadowWimaxNative.utcTime).getTime();
            assertEquals(System.currentTimeMillis(), sent, 2000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
