/*
 * Gives every WiMAX test the WimaxManager that the test application registers as the "WiMax"
 * system service, plus a receiver that records broadcasts of eight WiMAX actions. A test acts,
 * then calls idle() to run the main looper and take the intents that arrived since the previous
 * idle(). It then narrows them to one action with of().
 */
package wimax;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wimax.WimaxManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.ShadowWimaxNative;

/** The phone as the system server stand-in boots it, and the WiMAX broadcasts it sends. */
@RunWith(RobolectricTestRunner.class)
public abstract class WimaxTestBase {
    protected Application app;
    protected WimaxManager wimax;
    /**
     * Filled by the receiver and emptied by idle(); the receiver runs on the main looper, so
     * nothing lands here until that looper runs.
     */
    protected final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        wimax = (WimaxManager) app.getSystemService("WiMax");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {WimaxManager.WIMAX_STATE_CHANGED_ACTION, WimaxManager.WIMAX_STATUS_CHANGED_ACTION,
                WimaxManager.WIMAX_AUTH_ERROR, WimaxManager.NETWORK_IP_CHANGED_ACTION, WimaxManager.WIMAX_RESPONSE_ACTION,
                WimaxManager.RSSI_CHANGED_ACTION, WimaxManager.MODE_CHANGED_ACTION, WimaxManager.WIMAX_WORK_MODE_ACTION}) {
            filter.addAction(action);
        }
        // Registered as not exported, a flag that newer SDKs require for receivers registered at
        // run time; broadcasts sent within the same app still reach it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Lets the driver's posts and the broadcasts run, then hands over what arrived since the last call. */
    protected List<Intent> idle() {
        shadowOf(getMainLooper()).idle();
        // Copies before clearing so that the list handed to the caller is not emptied along with
        // received.
        List<Intent> arrived = new ArrayList<>(received);
        received.clear();
        return arrived;
    }

    /**
     * Keeps one action's intents in arrival order, which index lookups such as get(1) in the tests
     * rely on.
     */
    protected List<Intent> of(String action, List<Intent> intents) {
        List<Intent> res = new ArrayList<>();
        for (Intent i : intents) {
            if (i.getAction().equals(action)) {
                res.add(i);
            }
        }
        return res;
    }

    /**
     * Appends to the shadow's networks on the air and returns the entry, so a test can set further
     * fields such as the signal or the DHCP lease before the modem reads them.
     */
    protected static ShadowWimaxNative.Network onAir(String name, String userName, String password) {
        ShadowWimaxNative.Network n = new ShadowWimaxNative.Network();
        n.name = name;
        n.userName = userName;
        n.password = password;
        ShadowWimaxNative.onAir.add(n);
        return n;
    }
}
