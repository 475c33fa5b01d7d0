/*
 * Builds the static IP activity under Robolectric, then walks its content view tree. It prints
 * each text view's resource name and text, adds the hint for an empty field, and finally prints
 * the latest toast.
 */
package wimax;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.wimax.staticip.staticip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: opens the static IP screen on the stand-ins and prints what it
 * shows. Not part of the test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticIpScreen {

    @Test
    public void show() {
        staticip screen = Robolectric.buildActivity(staticip.class).setup().get();
        System.out.println("Static IP screen:");
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
        // Prints null when the screen showed no toast.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getResourceEntryName needs every text view to carry an id from resources; a view
            // without one throws Resources.NotFoundException.
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": [" + text.getText()
                    + "]" + (text.getText().length() == 0 && text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
