/*
 * Exercises LAN peer features: the endpoint and service advertisement that Network2.initialize
 * brings up, the neighbour map NeighborDiscovery builds from discovery and resolve callbacks, and
 * the input and reply checks of KioskSupport.recoverPeer. Discovery is driven by calling the
 * listeners directly and inspecting Robolectric's NsdManager shadow, while recovery talks to real
 * loopback sockets.
 */
package apk.install;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import app.kiosk.support.KioskSupport;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LanPeersTest {
    Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a service of the app's own type, with a pid attribute only when one is given, so
     * tests can model peers that omit it.
     */
    static NsdServiceInfo info(String name, String pid) {
        NsdServiceInfo i = new NsdServiceInfo();
        i.setServiceName(name);
        i.setServiceType("_brix._tcp");
        if (pid != null) i.setAttribute("pid", pid);
        return i;
    }

    /**
     * Polls the app log file up to 50 times, sleeping 100 ms after each miss, so a line written by
     * a background thread has about five seconds to appear.
     */
    boolean logged(String text) throws InterruptedException {
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            for (String l : Network2.readLines(Network2.logFile(ctx))) if (l.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void initializeServesRecoverAndAdvertises() throws Exception {
        if (LanEndpoint.serverSocket != null) LanEndpoint.serverSocket.close();
        // the port is free once the old accept thread has left; boot threads of activities that
        // earlier tests started would initialize again under their own context
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().matches("brix-(worker|lan-endpoint)")) t.join(10_000);
        // Clearing the flag lets initialize run its setup again here even if an earlier test
        // already ran it.
        Network2.initialized = false;
        Network2.initialize(ctx);
        ServerSocket s = LanEndpoint.serverSocket;
        try {
            assertEquals(47800, s.getLocalPort());
            // The host may carry surrounding spaces and the third argument a double quote; the
            // call still succeeds against the local endpoint, which logs the requesting address.
            assertTrue(KioskSupport.recoverPeer(47800, " 127.0.0.1 ", "n-\"1", "sig"));
            assertTrue(logged("recovery requested by 127.0.0.1"));
            NeighborDiscovery d = Network2.discovery;
            assertTrue(d.running);
            NsdServiceInfo self = shadowOf(d.nsdManager).getRegisteredServiceInfo(d.registrationListener);
            // The advertised name is "brix-" plus the first eight characters of the peer id, and
            // the full id travels in the pid attribute.
            assertEquals("brix-" + d.selfPeerId.substring(0, 8), self.getServiceName());
            assertEquals(47800, self.getPort());
            assertEquals(d.selfPeerId, new String(self.getAttributes().get("pid"), StandardCharsets.UTF_8));
            // The discovery listener is registered under the service type with a trailing dot.
            assertTrue(shadowOf(d.nsdManager).getDiscoveryListeners("_brix._tcp.").contains(d.discoveryListener));
        } finally {
            s.close();
        }
    }

    @Test
    public void neighbourMapTracksResolvedPeers() {
        NeighborDiscovery d = new NeighborDiscovery(ctx, "self-peer-0001");
        d.start();
        NsdManager nsd = d.nsdManager;
        NsdServiceInfo other = info("brix-other", "peer-2");
        NsdServiceInfo foreign = info("printer", "x");
        foreign.setServiceType("_ipp._tcp");
        d.discoveryListener.onServiceFound(other);
        d.discoveryListener.onServiceFound(foreign);
        // A service of another type is never passed on to resolve.
        assertNull(shadowOf(nsd).getResolveListeners(foreign));
        shadowOf(nsd).getResolveListeners(other).get(0).onServiceResolved(other);
        ServiceResolveListener r = new ServiceResolveListener(d);
        // With self-peer-0001 as own id, "brix-self-pee" is the name this device advertises, so
        // this pid-less entry is taken as self and skipped; the next is skipped by its pid, and a
        // pid-less stranger is keyed by its service name.
        r.onServiceResolved(info("brix-self-pee", null));
        r.onServiceResolved(info("brix-x", "self-peer-0001"));
        r.onServiceResolved(info("brix-nopid", null));
        assertEquals(2, d.neighbors.size());
        assertTrue(d.neighbors.containsKey("peer-2") && d.neighbors.containsKey("brix-nopid"));
        // After these two lost events only one of the two neighbours remains.
        d.discoveryListener.onServiceLost(info("brix-other", null));
        d.discoveryListener.onServiceLost(info("whatever", "peer-2"));
        assertEquals(1, d.neighbors.size());
        // A failed discovery start marks discovery as not running.
        d.discoveryListener.onStartDiscoveryFailed("_brix._tcp.", 0);
        assertFalse(d.running);
    }

    @Test
    public void recoverPeerRefusesBadPeersAndAnswers() throws Exception {
        // Refused before any connection: a hostname, a public address, ports 1023 and 65536, a
        // blank third argument and a line break in the fourth.
        assertFalse(KioskSupport.recoverPeer(47800, "example.com", "n", "s"));
        assertFalse(KioskSupport.recoverPeer(47800, "8.8.8.8", "n", "s"));
        assertFalse(KioskSupport.recoverPeer(1023, "127.0.0.1", "n", "s"));
        assertFalse(KioskSupport.recoverPeer(65536, "127.0.0.1", "n", "s"));
        assertFalse(KioskSupport.recoverPeer(47800, "127.0.0.1", " ", "s"));
        assertFalse(KioskSupport.recoverPeer(47800, "127.0.0.1", "n", "s\nX: y"));
        try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(10000);
            for (String reply : new String[]{"HTTP/1.1 403 Forbidden\r\n", "hello 204\r\n"}) {
                Thread t = new Thread(() -> {
                    try (Socket s = peer.accept()) {
                        InputStream in = s.getInputStream();
                        // Reads the request up to its first closing brace, then answers with a 403
                        // or with a line that is not an HTTP status line; both must count as
                        // failure.
                        for (int c = 0; c != '}' && c >= 0; c = in.read()) { }
                        s.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException e) { }
                });
                t.start();
                assertFalse(reply, KioskSupport.recoverPeer(peer.getLocalPort(), "127.0.0.1", "n", "s"));
                t.join(10000);
            }
        }
        String log = ShadowLog.getLogsForTag("BrixLanPeer").toString();
        // Each kind of failed reply must leave its own message under the BrixLanPeer tag.
        assertTrue(log, log.contains("refused recovery: HTTP 403") && log.contains("gave no usable status line"));
    }
}
