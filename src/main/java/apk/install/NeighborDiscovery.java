/*
 * Advertises this player on the local network and browses for others of the same service type,
 * keeping a map from peer id to the SystemClock.elapsedRealtime time of its last resolve. start
 * takes a Wi-Fi multicast lock, registers this player through registerSelf, and starts discovery
 * with a NeighborDiscoveryListener, which resolves matches through ServiceResolveListener. Those
 * listeners write neighbors and running directly, and use peerIdOf to read peer ids.
 */
package apk.install;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;

/**
 * LAN neighbor awareness over mDNS/NSD. Each player advertises `_brix._tcp.`
 * and browses the same type to maintain a peer-id -> last-seen map of other
 * players. Peer ids ride in the "pid" TXT attribute.
 *
 * Platform calls are wrapped so discovery failures never propagate.
 */
public final class NeighborDiscovery
{public WifiManager.MulticastLock multicastLock;
    /**
     * Set true by start only when the multicast lock is held, and cleared by start or by the
     * discovery listener on failure; it is volatile because listener callbacks write it as well as
     * start.
     */
    public volatile boolean running;
    public ServiceRegistrationListener registrationListener;
    public NeighborDiscoveryListener discoveryListener;
    public final Context context;
    public final String selfPeerId;
    public final android.net.nsd.NsdManager nsdManager;
    /**
     * Keys are peer id strings and values are boxed Long elapsed-realtime stamps; the map is
     * concurrent because resolve and loss callbacks both update it.
     */
    public final ConcurrentHashMap neighbors;

    public NeighborDiscovery(Context ctx, String selfPeerId)
    {super();
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(selfPeerId, "selfPeerId");
        this.context = ctx;
        this.selfPeerId = selfPeerId;
        // Null when the NSD service is unavailable, in which case start returns without doing
        // anything.
        Object obj = this.context.getSystemService("servicediscovery");
        android.net.nsd.NsdManager cast = (obj instanceof android.net.nsd.NsdManager) ? (android.net.nsd.NsdManager) obj : null;
        this.nsdManager = cast;
        this.neighbors = new ConcurrentHashMap();
    }

    // Reads the peer id from the "pid" TXT attribute; null when absent or unreadable.
    public static final String peerIdOf(NeighborDiscovery owner, NsdServiceInfo info)
    {
        try {
            Map attributes = info.getAttributes();
            if (attributes == null) return null;
            byte[] bytes = (byte[]) attributes.get("pid");
            return bytes != null ? new String(bytes, Charsets.UTF_8) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public final void registerSelf(android.net.nsd.NsdManager manager)
    {NsdServiceInfo info = new NsdServiceInfo();
        String self = this.selfPeerId;
        // take keeps at most the first eight characters, so an id shorter than that is used whole;
        // ServiceResolveListener rebuilds this same name to skip the player's own advertisement.
        info.setServiceName("brix-" + StringsKt.take(self, 8));
        info.setServiceType("_brix._tcp.");
        info.setPort(47800);
        // If the attribute cannot be set, the service is still registered without a pid, and peers
        // then key it by its service name.
        try { info.setAttribute("pid", self); } catch (Throwable th) { }
        ServiceRegistrationListener listener = new ServiceRegistrationListener();
        this.registrationListener = listener;
        // Protocol 1 is NsdManager.PROTOCOL_DNS_SD; an exception thrown here reaches start's catch
        // and clears running.
        manager.registerService(info, 1, listener);
    }

    public final void start()
    {
        android.net.nsd.NsdManager nsdManager = this.nsdManager;
        if (nsdManager == null) { return;
    }

        try {
            Object systemService = this.context.getApplicationContext().getSystemService("wifi");
            WifiManager wifi = (systemService instanceof WifiManager) ? (WifiManager) systemService : null;

            WifiManager.MulticastLock lock = null;
            if (wifi != null) {
                WifiManager.MulticastLock createMulticastLock = wifi.createMulticastLock("brix-mdns");
                if (createMulticastLock != null) {
                    // With reference counting, every acquire needs its own matching release.
                    createMulticastLock.setReferenceCounted(true);
                    createMulticastLock.acquire();
                    lock = createMulticastLock;
                }
            }
            this.multicastLock = lock;
            // running reflects only whether the lock is held; registration and discovery below are
            // still attempted without Wi-Fi.
            this.running = (lock != null && lock.isHeld());
        } catch (Throwable ignored) {
        }

        try {
            registerSelf(nsdManager);
        } catch (Throwable th) {
            this.running = false;
        }

        try {
            NeighborDiscoveryListener listener = new NeighborDiscoveryListener(this, nsdManager);
            this.discoveryListener = listener;
            nsdManager.discoverServices("_brix._tcp.", 1, listener);
        } catch (Throwable th) {
            this.running = false;
        }
    }
}
