/*
 * Stand-in for the phone framework's android.net.NetworkStateTracker, which the SDK 35 that
 * Robolectric hosts no longer has. WimaxStateTracker extends it; nothing calls a member.
 */
package android.net;

public abstract class NetworkStateTracker {
}
