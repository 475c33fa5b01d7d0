/*
 * Drives the static IP activity under Robolectric: it types into the five address fields and
 * clicks Save, Load and Clear. Each test then checks the toast text, the field contents and the
 * WiMAX enabled flag. open builds a fresh activity into the shared screen controller, and press
 * and field always act on the latest one, so each test opens before pressing. Files are checked as
 * wimax_ip.txt under the app's files directory, the name WimaxService also uses.
 */
package wimax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.samsung.wimax.staticip.R;
import com.samsung.wimax.staticip.staticip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The static IP screen's jobs, as a user does them. */
public class StaticIpTest extends WimaxTestBase {
    private static final int[] FIELDS = {R.id.ET_IP, R.id.ET_GATEWAY, R.id.ET_NETMASK, R.id.ET_DNS1, R.id.ET_DNS2};

    private ActivityController<staticip> screen;

    private staticip open() {
        screen = Robolectric.buildActivity(staticip.class).setup();
        return screen.get();
    }

    /**
     * Fills only as many fields as strings are given, in FIELDS order, and leaves the rest as they
     * were. The returned toast may be an older one if the click showed none.
     */
    private String press(int button, String... fields) {
        staticip activity = screen.get();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(FIELDS[i])).setText(fields[i]);
        }
        activity.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private String field(int i) {
        return ((EditText) screen.get().findViewById(FIELDS[i])).getText().toString();
    }

    @Test
    public void opensAndSwitchesWimaxOn() {
        staticip activity = open();
        assertEquals("Save", ((Button) activity.findViewById(R.id.BT_Save)).getText().toString());
        assertEquals("WiMAX is now ON", ShadowToast.getTextOfLatestToast());
        assertTrue(wimax.isWimaxEnabled());

        // Resetting clears the earlier toast, so a null result shows the second open displayed no
        // toast while WiMAX was already on.
        ShadowToast.reset();
        open();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedAddressesLoadOnAReopenedScreen() {
        open();
        assertEquals("Saved !!!", press(R.id.BT_Save, "10.0.0.10", "10.0.0.1", "255.255.255.0", "8.8.8.8", "8.8.4.4"));
        open();
        press(R.id.BT_Load);
        assertEquals("10.0.0.10", field(0));
        assertEquals("10.0.0.1", field(1));
        assertEquals("255.255.255.0", field(2));
        assertEquals("8.8.8.8", field(3));
        assertEquals("8.8.4.4", field(4));
    }

    @Test
    public void loadWithoutASavedFile() throws Exception {
        open();
        assertEquals("File not created !!!", press(R.id.BT_Load));
        // An empty file gives a different message from a missing one.
        assertTrue(new File(app.getFilesDir(), "wimax_ip.txt").createNewFile());
        assertEquals("File is empty !!!", press(R.id.BT_Load));
    }

    @Test
    public void saveChecksEachAddress() {
        open();
        assertEquals("Please enter IP address !!!", press(R.id.BT_Save, "", "10.0.0.1", "255.255.255.0", "8.8.8.8", ""));
        assertEquals("Wrong IP address", press(R.id.BT_Save, "300.1.1.1"));
        assertEquals("Please enter Gateway address !!!", press(R.id.BT_Save, "10.0.0.10", ""));
        assertEquals("Wrong Gateway address", press(R.id.BT_Save, "10.0.0.10", "10.0.0"));
        assertEquals("Please enter Netmask address !!!", press(R.id.BT_Save, "10.0.0.10", "10.0.0.1", ""));
        assertEquals("Wrong Netmask address", press(R.id.BT_Save, "10.0.0.10", "10.0.0.1", "255.255.256.0"));
        assertEquals("Please enter DNS1 address !!!", press(R.id.BT_Save, "10.0.0.10", "10.0.0.1", "255.255.255.0", ""));
        assertEquals("Wrong DNS1 address", press(R.id.BT_Save, "10.0.0.10", "10.0.0.1", "255.255.255.0", "8.8.8.8.8"));
        // DNS2 may be empty, as the later save shows, but a non-numeric value is still rejected.
        assertEquals("Wrong DNS2 address", press(R.id.BT_Save, "10.0.0.10", "10.0.0.1", "255.255.255.0", "8.8.8.8", "dns"));
        // None of the rejected saves wrote the file.
        assertEquals("File not created !!!", press(R.id.BT_Load));

        assertEquals("Saved !!!", press(R.id.BT_Save, "10.0.0.10", "10.0.0.1", "255.255.255.0", "8.8.8.8", ""));
        // The fields are filled with other text first, so the checks prove Load overwrote them,
        // including setting DNS2 back to empty.
        press(R.id.BT_Load, "", "", "", "", "x");
        assertEquals("8.8.8.8", field(3));
        assertEquals("", field(4));

        File file = new File(app.getFilesDir(), "wimax_ip.txt");
        // Replacing the file with a directory makes opening it for writing fail.
        assertTrue(file.delete() && file.mkdir());
        assertEquals("FileNotFoundException error !!!", press(R.id.BT_Save));
    }

    @Test
    public void clearDeletesTheSavedAddresses() {
        open();
        press(R.id.BT_Save, "10.0.0.10", "10.0.0.1", "255.255.255.0", "8.8.8.8", "8.8.4.4");
        assertEquals("Cleared !!!", press(R.id.BT_Clear));
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals("", field(i));
        }
        assertEquals("File not created !!!", press(R.id.BT_Load));
    }

    @Test
    public void closingAfterASaveSwitchesWimaxOff() {
        open();
        // Closing without a save leaves WiMAX on.
        screen.destroy();
        assertTrue(wimax.isWimaxEnabled());

        open();
        press(R.id.BT_Save, "10.0.0.10", "10.0.0.1", "255.255.255.0", "8.8.8.8", "");
        // After a save, destroying the screen turns WiMAX off and says so in a toast.
        screen.destroy();
        assertEquals("WiMAX is now OFF", ShadowToast.getTextOfLatestToast());
        assertFalse(wimax.isWimaxEnabled());
    }
}
