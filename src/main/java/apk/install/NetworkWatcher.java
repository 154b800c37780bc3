/*
 * Network callback that keeps the activity's defaultNetwork field and its capability state in step
 * with connectivity changes. Each callback first stores the network, or null when it is lost. It
 * then passes the latest capabilities, or null, to MainActivity.applyNetworkCapabilities, so that
 * method sees the field already updated.
 */
package apk.install;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result.Failure;

import com.elnonor.player.MainActivity;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    public final ConnectivityManager connectivityManager;

    public NetworkWatcher(MainActivity mainActivity, ConnectivityManager connectivityManager) {
        this.activity = mainActivity;
        this.connectivityManager = connectivityManager;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.activity.defaultNetwork = network;
        Object networkCapabilities;
        // getNetworkCapabilities may return null or throw for a network that has just gone away. A
        // thrown error is wrapped in Failure and then turned into null, so the activity gets null
        // capabilities rather than an exception.
        try {
            networkCapabilities = this.connectivityManager.getNetworkCapabilities(network);
        } catch (Throwable th) {
            networkCapabilities = new Failure(th);
        }
        MainActivity.applyNetworkCapabilities(this.activity, (NetworkCapabilities) (networkCapabilities instanceof Failure ? null : networkCapabilities));
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "caps");
        this.activity.defaultNetwork = network;
        MainActivity.applyNetworkCapabilities(this.activity, networkCapabilities);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // Clears the field on any lost network without comparing it to the stored one.
        this.activity.defaultNetwork = null;
        MainActivity.applyNetworkCapabilities(this.activity, null);
    }
}
