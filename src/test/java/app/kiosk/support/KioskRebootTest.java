/*
 * Tests KioskSupport.rebootDevice and the kiosk relaunch path. Before rebooting, rebootDevice
 * POSTs a shutdown notice to a server using the token from the backup token file, then tries its
 * reboot paths, with the DevicePolicyManager reboot first when the app is device owner. serve()
 * stands up a one-shot loopback server on a background thread and records what it receives into
 * request. The relaunch test checks that a maintenance marker file suppresses relaunch and that
 * the restart notification carries a full-screen intent.
 */
package app.kiosk.support;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.PowerManager;

import com.elnonor.player.BrixDeviceAdmin;
import com.elnonor.player.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskRebootTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * StringBuffer because the server thread appends while the test thread reads.
     */
    final StringBuffer request = new StringBuffer();

    /** A one-request server on 127.0.0.1; it answers 200, or stays silent for 6 s. */
    String serve(boolean answer) throws Exception {
        // rebootDevice reads its bearer token from this backup file, which is why the request must
        // carry "tok-1".
        Files.write(new File(app.getFilesDir(), "brix.secure.token.bak").toPath(), "tok-1".getBytes());
        // Port 0 picks a free port; a backlog of 1 and the loopback address suit a single local
        // request.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(6000);
        Thread t = new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                c.setSoTimeout(6000);
                InputStream in = c.getInputStream();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads until the JSON body's "reason" key has arrived or the stream ends, so the
                // request headers and body are both captured.
                for (int n; !got.toString().contains("\"reason\"") && (n = in.read(buf)) > 0; ) got.write(buf, 0, n);
                request.append(got);
                // The silent branch holds the connection open past the client's own timeout.
                if (answer) c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                else Thread.sleep(6000);
            } catch (Exception e) {
            }
        });
        // As a daemon, a thread still sleeping cannot keep the JVM alive after the test.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    @Test
    public void rebootNotifiesServerThenUsesFirstWorkingPath() throws Exception {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Returns true only after one of the reboot paths accepted the call; here the PowerManager
        // reboot ran once.
        assertTrue(KioskSupport.rebootDevice(app, serve(true)));
        String req = request.toString();
        assertTrue(req, req.startsWith("POST /v1/shutdown "));
        assertTrue(req.contains("Authorization: Bearer tok-1"));
        assertTrue(req.contains("\"reason\":\"reboot\""));
        assertEquals(1, shadowOf(pm).getTimesRebooted());
        // as device owner the DevicePolicyManager reboot comes first
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app, BrixDeviceAdmin.class));
        // Nothing is expected to answer on port 9, yet the reboot still succeeds, so a failed
        // notice does not block it.
        assertTrue(KioskSupport.rebootDevice(app, "http://127.0.0.1:9/"));
        // The PowerManager count stays at 1, which shows the DevicePolicyManager path was used
        // instead.
        assertEquals(1, shadowOf(pm).getTimesRebooted());
        assertEquals("reboot via device-owner DPM", ShadowLog.getLogsForTag("BrixReboot").get(1).msg);
    }

    @Test
    public void rebootWithoutPrivilegedPathReportsFalseWithinBound() throws Exception {
        // Hides both the power and device-policy services, so no privileged reboot path is
        // available.
        Context noServices = new ContextWrapper(app) {
            @Override public Object getSystemService(String name) {
                return Context.POWER_SERVICE.equals(name) || Context.DEVICE_POLICY_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        long start = System.nanoTime();
        assertFalse(KioskSupport.rebootDevice(noServices, serve(false)));
        // The server stays silent for 6 s, so finishing under 4.5 s shows the shutdown notice is
        // bounded by a shorter timeout.
        assertTrue((System.nanoTime() - start) / 1_000_000 < 4500);
        assertTrue(request.toString().startsWith("POST /v1/shutdown "));
        // Without either service, the REBOOT broadcast is still attempted, but the call reports
        // false.
        assertEquals("android.intent.action.REBOOT", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void relaunchRespectsMaintenanceAndPostsFullScreenNotice() throws Exception {
        // Removes the overlay permission, so only device ownership can enable starting the
        // activity below.
        ShadowSettings.setCanDrawOverlays(false);
        File standdown = new File(app.getFilesDir(), "store-update-window-standdown");
        assertTrue(standdown.createNewFile());
        // The standdown marker file suppresses relaunch entirely.
        KioskSupport.relaunchKiosk(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(standdown.delete());
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app, BrixDeviceAdmin.class));
        // As device owner, with the marker gone, MainActivity is started.
        KioskSupport.relaunchKiosk(app);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent launch = new Intent(app, MainActivity.class);
        KioskSupport.postRestartNotification(app, launch);
        // Posting twice leaves one notification, because both posts use the same id, 1002.
        KioskSupport.postRestartNotification(app, launch);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification(1002);
        assertNotNull(n.fullScreenIntent);
        assertEquals(MainActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    }
}
