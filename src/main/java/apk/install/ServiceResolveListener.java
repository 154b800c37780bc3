/*
 * Handles resolve results for services found by NeighborDiscoveryListener, adding each resolved
 * peer other than this player to the owner's neighbors map; failed resolves are dropped without
 * effect.
 */
package apk.install;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ServiceResolveListener implements NsdManager.ResolveListener
{public final NeighborDiscovery $owner;

    public ServiceResolveListener(NeighborDiscovery $owner) { this.$owner = $owner; }

    @Override public final void onResolveFailed(NsdServiceInfo s, int code) { Intrinsics.checkNotNullParameter(s, "s"); }

    // Records every resolved peer except this player itself, with its last-seen time.
    @Override public final void onServiceResolved(NsdServiceInfo s) { Intrinsics.checkNotNullParameter(s, "s"); NeighborDiscovery owner = this.$owner; String peerId = NeighborDiscovery.peerIdOf(owner, s); if (peerId == null) peerId = s.getServiceName(); if (Intrinsics.areEqual(peerId, owner.selfPeerId)) return; if (Intrinsics.areEqual(s.getServiceName(), "brix-" + StringsKt.take(owner.selfPeerId, 8))) return; owner.neighbors.put(peerId, Long.valueOf(SystemClock.elapsedRealtime())); Log.d("BrixNeighbors", "neighbor: " + peerId); }
}
