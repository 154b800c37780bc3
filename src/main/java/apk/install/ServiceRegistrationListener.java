/*
 * Registration listener for NeighborDiscovery.registerSelf whose four callbacks only check that
 * the service info is non-null, so neither success nor failure leaves any state behind.
 */
package apk.install;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceRegistrationListener implements NsdManager.RegistrationListener
{
    @Override public final void onRegistrationFailed(NsdServiceInfo s, int code) { Intrinsics.checkNotNullParameter(s, "s"); }
    @Override public final void onServiceRegistered(NsdServiceInfo s) { Intrinsics.checkNotNullParameter(s, "s"); }
    @Override public final void onServiceUnregistered(NsdServiceInfo s) { Intrinsics.checkNotNullParameter(s, "s"); }
    @Override public final void onUnregistrationFailed(NsdServiceInfo s, int code) { Intrinsics.checkNotNullParameter(s, "s"); }
}
