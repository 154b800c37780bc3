/*
 * Receives NSD callbacks for the browse started in NeighborDiscovery.start. Found services of the
 * same type are resolved one at a time, lost services are dropped from the owner's neighbors map,
 * and a failure to start discovery clears the owner's running flag.
 */
package apk.install;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NeighborDiscoveryListener implements NsdManager.DiscoveryListener
{public final NeighborDiscovery $owner;
    public final NsdManager $nsd;

    public NeighborDiscoveryListener(NeighborDiscovery $owner, NsdManager $nsd)
    {this.$owner = $owner;
        this.$nsd = $nsd;
    }
    @Override public final void onDiscoveryStarted(String t) { Intrinsics.checkNotNullParameter(t, "t"); }
    @Override public final void onDiscoveryStopped(String t) { Intrinsics.checkNotNullParameter(t, "t"); }
    // Service types are compared without trailing dots; matching services are resolved, failures ignored.
    @Override public final void onServiceFound(NsdServiceInfo s) { Intrinsics.checkNotNullParameter(s, "s"); String serviceType = s.getServiceType(); if (!Intrinsics.areEqual(StringsKt.trimEnd(serviceType, '.'), StringsKt.trimEnd("_brix._tcp.", '.'))) return; NsdManager nsd = this.$nsd; NeighborDiscovery owner = this.$owner; try { nsd.resolveService(s, new ServiceResolveListener(owner)); } catch (Throwable th) { } }
    /**
     * Removal is keyed by the pid attribute, so a lost service whose info carries no pid removes
     * nothing.
     */
    @Override public final void onServiceLost(NsdServiceInfo s) { Intrinsics.checkNotNullParameter(s, "s"); NeighborDiscovery owner = this.$owner; String name = NeighborDiscovery.peerIdOf(owner, s); if (name != null) owner.neighbors.remove(name); }
    /**
     * This is the only callback that changes state; the started, stopped and stop-failure
     * callbacks just check their argument.
     */
    @Override public final void onStartDiscoveryFailed(String t, int code) { Intrinsics.checkNotNullParameter(t, "t"); this.$owner.running = false; }
    @Override public final void onStopDiscoveryFailed(String t, int code) { Intrinsics.checkNotNullParameter(t, "t"); }
}
