/*
 * Stand-in for the phone's system server: the Application of every Robolectric run. On create it
 * powers up a fresh modem stand-in, makes the project's WimaxService and registers
 * new WimaxManager(service, handler) as the "WiMax" system service.
 */
package stubs;

import android.app.Application;
import android.net.wimax.WimaxManager;
import android.net.wimax.WimaxService;
import android.os.Handler;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

public class PhoneSystemServer extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowWimaxNative.reset();
        WimaxService service = new WimaxService(this);
        ShadowContextImpl context = Shadow.extract(getBaseContext());
        context.setSystemService("WiMax", new WimaxManager(service, new Handler()));
    }
}
