/*
 * Exercises APK self-update under Robolectric: download from a loopback HTTP server, SHA-256
 * checks, transfer-failure backoff, low-disk and signer refusals, and the PackageInstaller status
 * broadcast. Steps share state through the brix.apk preferences (xferFails, xferFailAt,
 * pendingSha, pendingAt, failedShas) and the installInFlight flag, so each test seeds or clears
 * those keys before calling. HTTPS enforcement is held on the installer singleton. It is switched
 * off only around calls to the plain-http server and restored in finally blocks, so a failing
 * assertion cannot leave it off for later tests.
 */
package apk.install;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * Exactly 16 bytes, which is the size that appears as (16B) in the commit log line.
     */
    static final byte[] APK = "staged apk bytes".getBytes();
    /**
     * OTHER is a well-formed digest that never matches APK, used to reach the mismatch and
     * blocklist paths.
     */
    static final String SHA = sha(APK), OTHER = sha("x".getBytes());
    final Context ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = ctx.getSharedPreferences("brix.apk", 0);

    static String sha(byte[] b) {
        try {
            // %064x left-pads with zeros because BigInteger drops leading zero bytes, which keeps
            // every digest at 64 lower-case hex digits.
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A server on 127.0.0.1 answering every request with code and body; request headers (+ "body") go to seen. */
    static HttpServer serve(int code, byte[] body, List<Headers> seen) throws Exception {
        // Port 0 takes an ephemeral loopback port, and base() reads back the one chosen.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", x -> {
            Headers h = new Headers();
            h.putAll(x.getRequestHeaders());
            h.add("body", new String(x.getRequestBody().readAllBytes()));
            if (seen != null) seen.add(h);
            // An empty body is declared with −1, the HttpServer value for no response body;
            // otherwise the exact length is sent.
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        return s;
    }

    static String base(HttpServer s) {
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    static boolean logged(String text) {
        // True when any log entry captured under the BrixApk tag contains the text.
        return ShadowLog.getLogsForTag("BrixApk").stream().anyMatch(i -> i.msg.contains(text));
    }

    String appLog() {
        return Network2.readLines(Network2.logFile(ctx)).toString();
    }

    /**
     * Calls installApkAsync with HTTPS off and checks whether it dispatched work. It then waits up
     * to 750 × 20 ms = 15 s for installInFlight to clear, so the assertions that follow see a
     * finished run.
     */
    void installAsync(String url, String sha, boolean dispatched) throws Exception {
        ApkInstaller.INSTANCE.setHttpsRequired$player(false);
        try {
            assertEquals(dispatched, ApkInstaller.INSTANCE.installApkAsync(ctx, url, sha));
            for (int i = 0; i < 750 && ApkInstaller.installInFlight.get(); i++) Thread.sleep(20);
        } finally {
            ApkInstaller.INSTANCE.setHttpsRequired$player(true);
        }
    }

    @Test
    public void asyncInstallDownloadsVerifiesAndCommits() throws Exception {
        // an earlier failed transfer whose 15 min hold-off is over: this download ends the run
        prefs.edit().putInt("xferFails", 1).putLong("xferFailAt", System.currentTimeMillis() - 7_200_000L).commit();
        HttpServer s = serve(200, APK, null);
        try {
            // The digest arrives upper-cased and space-padded yet is accepted, and pendingSha
            // later holds the lower-case form, so input is trimmed and case-folded.
            installAsync(base(s) + "/a.apk", " " + SHA.toUpperCase() + " ", true);
        } finally {
            s.stop(0);
        }
        // Success drops xferFails and records the digest as pendingSha until the status broadcast
        // arrives.
        assertTrue(logged("apk install session committed (16B)"));
        assertFalse(prefs.contains("xferFails"));
        assertEquals(SHA, prefs.getString("pendingSha", null));
        // Robolectric's session sends its status broadcast without a status, read as STATUS_FAILURE
        shadowOf(Looper.getMainLooper()).idle();
        // Delivering the broadcast clears pendingSha and logs status=1.
        assertNull(prefs.getString("pendingSha", null));
        assertTrue(appLog().contains("PackageInstaller status=1"));
    }

    @Test
    public void asyncRefusesBadDigestBlockedAndPendingBuilds() throws Exception {
        String url = "http://127.0.0.1:9/a.apk";
        // None of these three calls is dispatched. The first digest has only 63 digits, and the
        // second is listed in failedShas. The third has a pendingSha set one hour (3,600,000 ms)
        // ago, which still blocks, while a day-old marker in another test does not.
        installAsync(url, SHA.substring(1), false);
        prefs.edit().putStringSet("failedShas", Set.of(SHA)).commit();
        installAsync(url, SHA, false);
        prefs.edit().remove("failedShas").putString("pendingSha", SHA).putLong("pendingAt", System.currentTimeMillis() - 3_600_000L).commit();
        installAsync(url, SHA, false);
        assertFalse(ApkInstaller.installInFlight.get());
    }

    @Test
    public void asyncDigestMismatchBlocksTheBuild() throws Exception {
        HttpServer s = serve(200, APK, null);
        try {
            // Unlike a direct installApk call, where a mismatch only counts a transfer failure,
            // the async path puts the digest on failedShas and deletes the staged brix-update.apk,
            // so the next call with the same digest is not dispatched.
            installAsync(base(s) + "/a.apk", OTHER, true);
            assertEquals(Set.of(OTHER), prefs.getStringSet("failedShas", null));
            assertFalse(new File(ctx.getCacheDir(), "brix-update.apk").exists());
            assertTrue(appLog().contains("apk-install-startup-check-failed"));
            installAsync(base(s) + "/a.apk", OTHER, false);
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void cleartextRefusalArmsTransferBackoff() throws Exception {
        // a day-old pending marker no longer blocks; the http URL is refused while https is required
        prefs.edit().putString("pendingSha", SHA).putLong("pendingAt", System.currentTimeMillis() - 90_000_000L).commit();
        // 90,000,000 ms is 25 hours. The call is dispatched, but the worker refuses the http URL,
        // which counts as transfer failure 1 with a 15 min hold-off.
        assertTrue(ApkInstaller.INSTANCE.installApkAsync(ctx, "http://127.0.0.1:9/a.apk", SHA));
        for (int i = 0; i < 750 && ApkInstaller.installInFlight.get(); i++) Thread.sleep(20);
        assertTrue(logged("non-https url"));
        assertEquals(1, prefs.getInt("xferFails", 0));
        assertTrue(appLog().contains("next attempt held off 15 min"));
        // The next dispatch meets the active backoff and does not raise xferFails again.
        installAsync("http://127.0.0.1:9/a.apk", SHA, true);
        assertTrue(logged("transfer-failure backoff active"));
        assertEquals(1, prefs.getInt("xferFails", 0));
    }

    @Test
    public void backgroundTaskInstallsAndClearsBackoff() throws Exception {
        // 100,000 free blocks lets the disk check pass.
        ShadowStatFs.registerStats(ctx.getCacheDir(), 100_000, 100_000, 100_000);
        // two failures two hours ago: the 60 min hold-off is over
        prefs.edit().putInt("xferFails", 2).putLong("xferFailAt", System.currentTimeMillis() - 7_200_000L).commit();
        ApkInstaller.installInFlight.set(true);
        HttpServer s = serve(200, APK, null);
        ApkInstaller.INSTANCE.setHttpsRequired$player(false);
        try {
            // BackgroundTask runs the install on the calling thread, clears the installInFlight
            // flag set above and leaves no brix-apk- temp files in the cache directory.
            new BackgroundTask(ctx, base(s) + "/a.apk", SHA, 0).run();
        } finally {
            s.stop(0);
            ApkInstaller.INSTANCE.setHttpsRequired$player(true);
        }
        assertFalse(ApkInstaller.installInFlight.get());
        assertTrue(logged("apk install session committed (16B)"));
        assertFalse(prefs.contains("xferFails"));
        assertEquals(0, ctx.getCacheDir().list((d, n) -> n.startsWith("brix-apk-")).length);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installApkRefusesLowDiskBackoffBadHashAndForeignSigner() throws Exception {
        // At 4 KiB per block, 20,000 free blocks (81,920,000 B) is refused as low disk, while
        // 100,000 blocks passes.
        ShadowStatFs.registerStats(ctx.getCacheDir(), 100_000, 20_000, 20_000);
        HttpServer s = serve(200, APK, null);
        String url = base(s) + "/a.apk";
        ApkInstaller.INSTANCE.setHttpsRequired$player(false);
        try {
            assertFalse(ApkInstaller.installer.installApk(ctx, url, SHA));
            assertTrue(appLog().contains("apk-install-lowdisk"));
            ShadowStatFs.registerStats(ctx.getCacheDir(), 100_000, 100_000, 100_000);
            // A failure one minute ago keeps the backoff active, and the refusal logs the minutes
            // left.
            prefs.edit().putInt("xferFails", 1).putLong("xferFailAt", System.currentTimeMillis() - 60_000L).commit();
            assertFalse(ApkInstaller.installer.installApk(ctx, url, SHA));
            assertTrue(logged("min of transfer backoff left"));
            prefs.edit().clear().commit();
            // Through installApk, a digest mismatch counts one transfer failure and does not block
            // the digest.
            assertFalse(ApkInstaller.installer.installApk(ctx, url, OTHER));
            assertEquals(1, prefs.getInt("xferFails", 0));
            assertFalse(prefs.contains("failedShas"));
            assertTrue(appLog().contains("apk-hash-mismatch"));
            prefs.edit().clear().commit();
            // After the app's own signing info is replaced by a different signature, the install
            // is refused and this digest goes on failedShas.
            PackageInfo info = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("0102")});
            assertFalse(ApkInstaller.installer.installApk(ctx, url, SHA));
            assertEquals(Set.of(SHA), prefs.getStringSet("failedShas", null));
            assertTrue(appLog().contains("apk-install-signature-mismatch"));
        } finally {
            s.stop(0);
            ApkInstaller.INSTANCE.setHttpsRequired$player(true);
        }
    }

    Intent status(int code, String message) {
        // Builds the broadcast the install session would send, with the PackageInstaller status
        // and message extras plus the APK digest under the app's extra key.
        return new Intent("com.elnonor.player.apk.INSTALL_STATUS").putExtra("android.content.pm.extra.STATUS", code)
                .putExtra("android.content.pm.extra.STATUS_MESSAGE", message).putExtra("com.elnonor.player.apk.EXTRA_APK_SHA", SHA);
    }

    @Test
    public void statusBroadcastAsksClearsAndBlocks() {
        SystemReceiver r = new SystemReceiver(0);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Status −1 (pending user action) keeps pendingSha and starts the enclosed confirmation
        // intent with FLAG_ACTIVITY_NEW_TASK, which starting an activity from a non-activity
        // context requires.
        r.onReceive(ctx, status(-1, null).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(SHA, prefs.getString("pendingSha", null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        prefs.edit().putStringSet("failedShas", Set.of(OTHER)).commit();
        // Status 0 clears pendingSha and the whole failedShas set, including an entry for a
        // different digest.
        r.onReceive(ctx, status(0, null));
        assertFalse(prefs.contains("pendingSha"));
        assertFalse(prefs.contains("failedShas"));

        // Status 3 (aborted) blocks nothing, while status 4 (invalid) is treated as permanent and
        // adds the digest to failedShas.
        r.onReceive(ctx, status(3, "aborted"));
        assertFalse(prefs.contains("failedShas"));
        r.onReceive(ctx, status(4, "invalid"));
        assertEquals(Set.of(SHA), prefs.getStringSet("failedShas", null));
        assertTrue(appLog().contains("PackageInstaller status=4 invalid (permanent — not retrying)"));
    }
}
