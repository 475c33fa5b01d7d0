/*
 * Runs WimaxManager, taken from the test application as the "WiMax" system service, against the
 * ShadowWimaxNative modem. It checks both what each call returns and which broadcasts it causes.
 * Each test first sets the shadow's static fields (networks on the air, MAC address, radio values)
 * and then calls the manager. Many effects only arrive once idle() runs the main looper and hands
 * over the intents sent since the previous idle(). The statuses and states helpers pull the status
 * or state extra out of that list in arrival order, so tests can compare whole sequences.
 */
package wimax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wimax.ConnectionStatistics;
import android.net.wimax.DeviceStatusInfo.ConnectionProgressInfo;
import android.net.wimax.DeviceStatusInfo.DeviceStatus;
import android.net.wimax.DeviceStatusInfo.StatusReason;
import android.net.wimax.DeviceInfo;
import android.net.wimax.MruList;
import android.net.wimax.RadioInfo;
import android.net.wimax.WimaxInfo;
import android.net.wimax.WimaxManager;
import android.net.wimax.WimaxState;
import android.net.wimax.structs.NspInfo;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ShadowWimaxNative;

/** The jobs of WimaxManager, through WimaxService and the modem stand-in. */
public class WimaxServiceTest extends WimaxTestBase {

    /**
     * Keeps only status-changed broadcasts, in order, and reads their status extra; -1 stands for
     * a broadcast that lacks the extra, so a missing value shows up in the assert instead of
     * passing silently.
     */
    private List<Integer> statuses(List<Intent> intents) {
        List<Integer> res = new ArrayList<>();
        for (Intent i : of(WimaxManager.WIMAX_STATUS_CHANGED_ACTION, intents)) {
            res.add(i.getIntExtra(WimaxManager.EXTRA_WIMAX_STATUS, -1));
        }
        return res;
    }

    /**
     * Same as statuses, for state-changed broadcasts; the extra is read as a Serializable and
     * compared by equals against WimaxState constants.
     */
    private List<Object> states(List<Intent> intents) {
        List<Object> res = new ArrayList<>();
        for (Intent i : of(WimaxManager.WIMAX_STATE_CHANGED_ACTION, intents)) {
            res.add(i.getSerializableExtra(WimaxManager.EXTRA_WIMAX_STATE));
        }
        return res;
    }

    /**
     * Puts "home" on the air with matching credentials, powers on and connects with an empty
     * second argument, the form that answers 0 here. The closing idle() drains the power-up and
     * connect broadcasts, so the caller starts from an empty intent list.
     */
    private void connectedToHome() {
        onAir("home", "user", "secret");
        wimax.setWimaxEnabled(true);
        assertEquals(0, wimax.connect("home", "", "user", "secret"));
        idle();
    }

    /**
     * Power-on reports status ENABLING then ENABLED and state INITIALIZING then INITIALIZED,
     * matching the UnInitialized and Initialized statuses that startWimax posts. Switching on and
     * off also flips the persisted setting.
     */
    @Test
    public void powerOnAndOff() {
        assertFalse(wimax.isWimaxEnabled());
        // isWimaxEnabled is already true before idle(), so the enabled flag does not wait for the
        // driver's status posts.
        assertTrue(wimax.setWimaxEnabled(true));
        assertTrue(wimax.isWimaxEnabled());
        assertTrue(wimax.getPersistedWimaxEnabled());
        List<Intent> on = idle();
        assertEquals(Arrays.asList(WimaxManager.WIMAX_STATUS_ENABLING, WimaxManager.WIMAX_STATUS_ENABLED), statuses(on));
        assertEquals(Arrays.asList(WimaxState.INITIALIZING, WimaxState.INITIALIZED), states(on));

        // The status is DISABLED at once; the RF_OFF_SW status posted by stopWimax arrives after
        // idle() as the single state DISCONNECTED.
        assertTrue(wimax.setWimaxEnabled(false));
        assertEquals(WimaxManager.WIMAX_STATUS_DISABLED, wimax.getWimaxStatus());
        assertFalse(wimax.getPersistedWimaxEnabled());
        assertEquals(Arrays.asList(WimaxState.DISCONNECTED), states(idle()));

        // setWimaxStatus broadcasts whatever status it is given, even UNKNOWN, and getWimaxStatus
        // then reports it.
        wimax.setWimaxStatus(WimaxManager.WIMAX_STATUS_UNKNOWN);
        assertEquals(Arrays.asList(WimaxManager.WIMAX_STATUS_UNKNOWN), statuses(idle()));
        assertEquals(WimaxManager.WIMAX_STATUS_UNKNOWN, wimax.getWimaxStatus());
    }

    @Test
    public void scanListsTheNetworksOnTheAir() {
        // A non-zero nspId on the first network lets the test check that fields other than the
        // name reach NspInfo.
        onAir("home", null, null).nspId = 11;
        onAir("other", null, null);
        // With the modem off, the shadow's scanCommand and getAvailableNetworks both answer false,
        // so the scan fails and the list is empty rather than null.
        assertFalse(wimax.startScan());
        assertTrue(wimax.getAvailableNetworks().isEmpty());

        wimax.setWimaxEnabled(true);
        idle();
        assertTrue(wimax.startScan());
        // scanCommand posts Scanning then Ready, which arrive as SCANNING then READY.
        assertEquals(Arrays.asList(WimaxState.SCANNING, WimaxState.READY), states(idle()));
        // The shadow reports networks in the order onAir added them, one AddAvailableList callback
        // each, so "home" is at index 0.
        List<NspInfo> found = wimax.getAvailableNetworks();
        assertEquals(2, found.size());
        assertEquals("home", found.get(0).getName());
        assertEquals(11, found.get(0).getNspId());
        assertEquals("other", found.get(1).getName());
        assertEquals(found, wimax.getNetworkList());
        // No link is up, so the shadow's getConnectedNSP answers 7 (link not connected) and the
        // manager gives null.
        assertNull(wimax.getConnectedNSP());
    }

    @Test
    public void connectAndDisconnect() {
        onAir("home", "user", "secret");
        // The modem is still off, so the shadow returns 14 (radio off).
        assertEquals(14, wimax.connect("home", "", "user", "secret"));
        wimax.setWimaxEnabled(true);
        idle();
        assertEquals(6, wimax.connect("home", "roam", "user", "secret"));
        assertEquals(2, wimax.connectDefaultNetwork());
        // No network named "away" is on the air, so the shadow counts a failed entry and returns 2
        // (coverage not available).
        assertEquals(2, wimax.connect("away", "", "user", "secret"));
        // With a wrong password the shadow posts Connecting, sends NotifyAuthFailMsg with
        // ERROR_AUTHENTICATING, posts Ready with reason Fail and returns 4. The auth-error
        // broadcast carries that code, and the state ends at DISCONNECTED.
        assertEquals(4, wimax.connect("home", "", "user", "wrong"));
        List<Intent> refused = idle();
        assertEquals(WimaxManager.ERROR_AUTHENTICATING,
                of(WimaxManager.WIMAX_AUTH_ERROR, refused).get(0).getIntExtra(WimaxManager.EXTRA_WIMAX_AUTH_ERROR, 0));
        assertEquals(WimaxState.DISCONNECTED, wimax.getWimaxState());

        assertEquals(0, wimax.connect("home", "", "user", "secret"));
        // The shadow posts Connecting and then Data_Connected twice (Ranging, then Registered).
        // Only two states arrive, so a repeated state is not broadcast again.
        assertEquals(Arrays.asList(WimaxState.CONNECTING, WimaxState.CONNECTED), states(idle()));
        assertEquals("home", wimax.getConnectedNSP().getName());
        assertTrue(wimax.CheckWimaxState());

        // disconnectWimax posts Disconnecting then Disconnected and drops the link. A second
        // disconnect therefore returns false.
        assertTrue(wimax.disconnect());
        assertEquals(Arrays.asList(WimaxState.DISCONNECTING, WimaxState.DISCONNECTED), states(idle()));
        assertNull(wimax.getConnectedNSP());
        assertFalse(wimax.disconnect());
    }

    @Test
    public void connectionDetails() {
        ShadowWimaxNative.macAddress = "00:16:08:01:02:03";
        ShadowWimaxNative.firmwareVersion = "fw-2";
        ShadowWimaxNative.odbConfig = new int[] {1};
        ShadowWimaxNative.Network home = onAir("home", "user", "secret");
        home.rssiInDBm = -70;
        home.cinrInDB = 18;
        // doDhcpRequest copies these lease fields only while a link is up; before connecting,
        // getDhcpInfo is null.
        home.lease.ipAddress = 0x0a00000a;
        home.lease.dns1 = 0x08080808;
        assertNull(wimax.getDhcpInfo());
        // The shadow's getDeviceInformation answers false while the modem is off, giving null
        // here.
        assertNull(wimax.getDeviceInformation());
        wimax.setWimaxEnabled(true);
        // The failed "away" attempt before the good one makes the entry counters {1 completed, 1
        // failed}, as checked by getNetworkEntryCompleteTimes.
        wimax.connect("away", "", "user", "secret");
        wimax.connect("home", "", "user", "secret");
        idle();

        WimaxInfo info = wimax.getConnectionInfo();
        assertEquals("home", info.getNsp().getName());
        assertEquals("00:16:08:01:02:03", info.getMacAddress());
        ConnectionStatistics stats = wimax.getConnectionStatistics();
        // Link info is rssiInDBm#cinrInDB of the connected link: -70 and 18 give "-70#18".
        assertEquals("-70#18", stats.getLinkInfo());
        // Connection time is whole seconds since the connect. idle() runs only tasks already due
        // and does not advance SystemClock, so 0 ms / 1000 gives "0".
        assertEquals("0", stats.getConnectionTime());
        DhcpInfo dhcp = wimax.getDhcpInfo();
        assertEquals(0x0a00000a, dhcp.ipAddress);
        assertEquals(0x08080808, dhcp.dns1);
        assertArrayEquals(new int[] {1, 1}, wimax.getNetworkEntryCompleteTimes());
        DeviceInfo device = wimax.getDeviceInformation();
        assertEquals("00:16:08:01:02:03", device.getMacAddress());
        assertEquals("fw-2", device.getFirmwareVersion());
        assertEquals(1, wimax.getNetworkConnectionSetting());
    }

    @Test
    public void signalLevels() {
        assertEquals(0, WimaxManager.calculateSignalLevel(-94, 0, 4));
        assertEquals(1, WimaxManager.calculateSignalLevel(-93, 0, 4));
        assertEquals(1, WimaxManager.calculateSignalLevel(-76, 0, 4));
        assertEquals(2, WimaxManager.calculateSignalLevel(-75, 0, 4));
        assertEquals(2, WimaxManager.calculateSignalLevel(-61, 0, 4));
        assertEquals(3, WimaxManager.calculateSignalLevel(-60, 0, 4));
        assertEquals(6, WimaxManager.calculateSignalLevel(-60, 0, 5));
        assertTrue(WimaxManager.compareSignalLevel(-60, -80) > 0);
        assertTrue(WimaxManager.compareSignalLevel(-80, -60) < 0);
    }

    @Test
    public void radioInfoIsAnsweredAndBroadcast() {
        // Radio values in the shadow's order are temperature 45, idle mode 1, sleep mode 0, idle
        // mode timer 30 and pseudo id 77. getRadioInfo sends them as "45#1#0#30#77@" through
        // NotifyRadioInfoResponse.
        ShadowWimaxNative.radio = new int[] {45, 1, 0, 30, 77};
        wimax.setWimaxEnabled(true);
        idle();
        // The request returns nothing useful itself. The answer arrives as a response broadcast
        // carrying a whole RadioInfo, and getRadioInfoResponse afterwards reports the same values.
        wimax.getRadioInfoTemperature();
        RadioInfo broadcast = (RadioInfo) of(WimaxManager.WIMAX_RESPONSE_ACTION, idle()).get(0)
                .getSerializableExtra(WimaxManager.EXTRA_WIMAX_RADIO_INFO);
        assertEquals(45, broadcast.getTemperature());
        RadioInfo info = wimax.getRadioInfoResponse();
        assertEquals(45, info.getTemperature());
        assertEquals(1, info.getIdleMode());
        assertEquals(30, info.getIdleModeTimer());
        assertEquals(77, info.getPseudoId());
    }

    /**
     * Builds one MRU entry; the bandwidth and FFT size are cast to byte, so values above 127 would
     * wrap to negatives.
     */
    private static MruList mru(int cf, int bw, int fft) {
        MruList entry = new MruList();
        entry.setValue(cf, (byte) bw, (byte) fft);
        return entry;
    }

    @Test
    public void mruUpdateThenListRoundTrips() {
        List<MruList> update = Arrays.asList(mru(2600, 10, 8), mru(2500, 5, 4));
        // A size of 3 with only two entries is refused with false, while the matching size 2 is
        // accepted.
        assertFalse(wimax.getMruUpdate(update, 3));
        assertTrue(wimax.getMruUpdate(update, 2));
        // The shadow stores the entries and answers NotifyMruUpdateMsg(0, 0), so the error value
        // read here is 0.
        Intent answer = of(WimaxManager.WIMAX_RESPONSE_ACTION, idle()).get(0);
        assertEquals(0, answer.getIntExtra(WimaxManager.EXTRA_WIMAX_MRU_UPDATE_ERRORVALUE, -1));

        // Each request makes the shadow answer NotifyMruListMsg(2, "2600#10#8@2500#5#4@"), so
        // every response broadcast carries the count 2.
        wimax.getMruList();
        wimax.getMruList();
        assertEquals(2, of(WimaxManager.WIMAX_RESPONSE_ACTION, idle()).get(1).getIntExtra(WimaxManager.EXTRA_WIMAX_MRU_LIST, 0));
        List<MruList> list = wimax.getMruListRsp();
        assertEquals(2, list.size());
        // Index 1 is the second entry given to getMruUpdate, parsed back from "2500#5#4@".
        assertEquals(2500, list.get(1).getCenterfrequency());
        assertEquals(5, list.get(1).getBW());
        assertEquals(4, list.get(1).getFFTSize());
    }

    @Test
    public void modes() {
        // setWimaxMode answers -1 while the modem is off.
        assertEquals(-1, wimax.setWimaxMode(WimaxManager.WIMAX_MODE_TETHERED, true));
        wimax.setWimaxEnabled(true);
        idle();
        assertEquals(0, wimax.setWimaxMode(WimaxManager.WIMAX_MODE_TETHERED, true));
        assertTrue(ShadowWimaxNative.tethered);
        // Switching to DM backhaul turns backhaul and DM mode on in the shadow and clears
        // tethering, so the new mode replaces the old one instead of adding to it.
        assertEquals(0, wimax.setWimaxMode(WimaxManager.WIMAX_MODE_DM_BACKHAUL, true));
        assertTrue(ShadowWimaxNative.backhaul && ShadowWimaxNative.dmMode && !ShadowWimaxNative.tethered);
        assertEquals(WimaxManager.WIMAX_MODE_DM_BACKHAUL, wimax.getWimaxMode());
        // Each of the two mode changes is broadcast; the second mode-changed intent carries
        // DM_BACKHAUL.
        assertEquals(WimaxManager.WIMAX_MODE_DM_BACKHAUL,
                of(WimaxManager.MODE_CHANGED_ACTION, idle()).get(1).getIntExtra(WimaxManager.EXTRA_MODE, -1));

        // WORK_MODE_STATE_2 is accepted and 4 is refused. Only the accepted call is broadcast, as
        // the single work-mode intent shows.
        assertTrue(wimax.setWorkModeState(WimaxManager.WORK_MODE_STATE_2));
        assertFalse(wimax.setWorkModeState(4));
        assertEquals(WimaxManager.WORK_MODE_STATE_2, wimax.getWorkModeState());
        List<Intent> work = of(WimaxManager.WIMAX_WORK_MODE_ACTION, idle());
        assertEquals(1, work.size());
        assertEquals(WimaxManager.WORK_MODE_STATE_2, work.get(0).getIntExtra(WimaxManager.EXTRA_WIMAX_WORK_MODE, -1));

        // checkUSBstate turns true only once a Data_Connected status with progress IP_USB has been
        // delivered, which needs the idle() in between.
        assertFalse(wimax.checkUSBstate());
        ShadowWimaxNative.postStatus(DeviceStatus.Data_Connected, StatusReason.Normal, ConnectionProgressInfo.IP_USB);
        idle();
        assertTrue(wimax.checkUSBstate());

        // The shadow records the byte it is given; a value of 2 is refused with -2.
        assertEquals(0, wimax.setVirtualIdleWhileAPsleep((byte) WimaxManager.WIMAX_IDLE_WHILE_AP_SLEEP));
        assertEquals(WimaxManager.WIMAX_IDLE_WHILE_AP_SLEEP, ShadowWimaxNative.sleepWhileAPsleep);
        assertEquals(-2, wimax.setVirtualIdleWhileAPsleep((byte) 2));
    }

    /**
     * Builds one ODB record as two TLVs, tag 1 holding the NSP name and tag 2 the realm, then
     * trims the 64-byte buffer to the end offset. The shadow keys records on the value of the
     * first TLV. If the data did not fit, makeOdbTlvData would return -1 and copyOf would throw
     * NegativeArraySizeException.
     */
    private byte[] record(String nsp, String realm) {
        byte[] buf = new byte[64];
        int end = wimax.makeOdbTlvData(buf, 0, buf.length, 1, nsp.length(), nsp.getBytes());
        end = wimax.makeOdbTlvData(buf, end, buf.length, 2, realm.length(), realm.getBytes());
        return Arrays.copyOf(buf, end);
    }

    /**
     * Runs the looper and returns the first response broadcast. Each ODB request in these tests is
     * followed by this call or by idle(), so this is the answer to the latest request.
     */
    private Intent odbAnswer() {
        return of(WimaxManager.WIMAX_RESPONSE_ACTION, idle()).get(0);
    }

    @Test
    public void operatorDatabase() {
        byte[] buf = new byte[8];
        // A TLV is a tag byte, a two-byte big-endian length and the value. "home" at offset 0
        // fills bytes 0 to 6 and returns 7, leaving the eighth byte at 0.
        assertEquals(7, wimax.makeOdbTlvData(buf, 0, 8, 1, 4, "home".getBytes()));
        assertArrayEquals(new byte[] {1, 0, 4, 'h', 'o', 'm', 'e', 0}, buf);
        // From offset 7, a one-byte value needs 4 bytes but only 1 is left before the limit 8, so
        // -1 is returned.
        assertEquals(-1, wimax.makeOdbTlvData(buf, 7, 8, 1, 1, "x".getBytes()));

        byte[] home = record("home", "home.net");
        // The key "home" is new, so the add is answered with state ODB_ADD.
        assertEquals(0, wimax.OdbAddReq(home));
        assertEquals(ShadowWimaxNative.ODB_ADD, odbAnswer().getIntExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_STATE, -2));
        wimax.OdbReadReq("home".getBytes());
        Intent read = odbAnswer();
        assertEquals(ShadowWimaxNative.ODB_READ, read.getIntExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_STATE, -2));
        byte[] data = read.getByteArrayExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_DATA);
        // Data from a read starts with one byte, 1 when the record exists, followed by the stored
        // record exactly as added.
        assertEquals(1, data[0]);
        assertArrayEquals(home, Arrays.copyOfRange(data, 1, data.length));

        byte[] moved = record("home", "new.net");
        // OdbWriteReq replaces the record stored under the same key "home", so the next read
        // returns the new realm.
        wimax.OdbWriteReq(moved);
        wimax.OdbUpdateReq();
        idle();
        wimax.OdbReadReq("home".getBytes());
        byte[] written = odbAnswer().getByteArrayExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_DATA);
        assertArrayEquals(moved, Arrays.copyOfRange(written, 1, written.length));

        // Delete goes by key only: a record with an empty realm has the same first TLV, so it
        // removes "home".
        wimax.OdbDeleteReq(record("home", ""));
        idle();
        wimax.OdbReadReq("home".getBytes());
        Intent missing = odbAnswer();
        // When no record is found the shadow answers with length -1. That arrives as response
        // state -1, with data holding only the byte 2.
        assertEquals(-1, missing.getIntExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_STATE, -2));
        assertArrayEquals(new byte[] {2}, missing.getByteArrayExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_DATA));
    }

    @Test
    public void factoryDefaults() {
        wimax.setWimaxEnabled(true);
        wimax.OdbAddReq(record("home", "home.net"));
        // The GDB default turns the persisted enable setting off.
        assertTrue(wimax.setFactoryDefault(WimaxManager.WIMAX_FACTORY_DEFAULT_GDB));
        assertFalse(wimax.getPersistedWimaxEnabled());
        // The ODB default empties the shadow's database, so the later read of "home" answers state
        // -1.
        assertTrue(wimax.setFactoryDefault(WimaxManager.WIMAX_FACTORY_DEFAULT_ODB));
        idle();
        wimax.OdbReadReq("home".getBytes());
        assertEquals(-1, odbAnswer().getIntExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_STATE, -2));

        wimax.setWimaxEnabled(true);
        wimax.OdbAddReq(record("home", "home.net"));
        // ALL both turns the persisted setting off and empties the database.
        assertTrue(wimax.setFactoryDefault(WimaxManager.WIMAX_FACTORY_DEFAULT_ALL));
        assertFalse(wimax.getPersistedWimaxEnabled());
        idle();
        wimax.OdbReadReq("home".getBytes());
        assertEquals(-1, odbAnswer().getIntExtra(WimaxManager.EXTRA_WIMAX_OMADM_RESP_STATE, -2));
        // 3 is refused with false.
        assertFalse(wimax.setFactoryDefault(3));
    }

    /**
     * Locks are counted: two acquires need two releases before multicast turns off and the lock
     * stops being held. The 60 rounds of paired acquire and release on the WimaxLock must still
     * end with the lock not held.
     */
    @Test
    public void countedLocksGoToTheServiceOnce() {
        WimaxManager.MulticastLock multicast = wimax.createMulticastLock("m");
        multicast.acquire();
        multicast.acquire();
        assertTrue(wimax.isMulticastEnabled());
        multicast.release();
        assertTrue(wimax.isMulticastEnabled());
        multicast.release();
        assertFalse(wimax.isMulticastEnabled());
        assertFalse(multicast.isHeld());

        WimaxManager.WimaxLock lock = wimax.createWimaxLock("w");
        for (int i = 0; i < 60; i++) {
            lock.acquire();
            lock.acquire();
            lock.release();
            lock.release();
        }
        assertFalse(lock.isHeld());
    }

    /**
     * After a connection, the latest wake lock created through PowerManager is held, and
     * release_sWakeLock releases it.
     */
    @Test
    public void wakeLockTakenWhileRangingIsReleased() {
        connectedToHome();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        wimax.release_sWakeLock();
        assertFalse(wakeLock.isHeld());
    }
}
