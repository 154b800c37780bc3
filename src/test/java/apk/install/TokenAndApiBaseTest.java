/*
 * Covers token loading and posting in TokenManager, the host and stored-value rules of
 * UrlValidator, and how a stored API base override is checked. Tokens come from the brix.secure
 * preferences and a backup file, and each read picks between them by the stamp in the
 * "brix1:<ms>:<value>" form. The serve and base helpers from ApkUpdateTest start local HTTP
 * servers; the override test uses a real MainActivity and watches the log file, the process-kill
 * shadow and the main looper.
 */
package apk.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.elnonor.player.MainActivity;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import static apk.install.ApkUpdateTest.base;
import static apk.install.ApkUpdateTest.serve;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TokenAndApiBaseTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final TokenManager tm = TokenManager.INSTANCE;
    final UrlValidator uv = UrlValidator.INSTANCE;

    @Test
    public void loadTokenReturnsNewestStampedCopy() throws Exception {
        SharedPreferences secure = ctx.getSharedPreferences("brix.secure", 0);
        File backup = tm.getTokenFile(ctx, "token");
        assertNull(tm.loadToken(ctx));
        // Backup file only: its value is used, with the trailing newline trimmed.
        Files.writeString(backup.toPath(), "brix1:2000:fileTok\n");
        assertEquals("fileTok", tm.loadToken(ctx));
        // A prefs copy with an older stamp loses to the file.
        secure.edit().putString("token", "brix1:1000:prefTok").commit();
        assertEquals("fileTok", tm.loadToken(ctx));
        // Equal stamps: the prefs copy wins.
        secure.edit().putString("token", "brix1:2000:prefTok").commit();
        assertEquals("prefTok", tm.loadToken(ctx));
        // An unstamped prefs value loses to a stamped file.
        secure.edit().putString("token", " plainTok ").commit();
        assertEquals("fileTok", tm.loadToken(ctx));
        // A stamped but blank file value is ignored, so the trimmed prefs value is used despite
        // the newer stamp.
        Files.writeString(backup.toPath(), "brix1:3000: ");
        assertEquals("plainTok", tm.loadToken(ctx));
        // A non-numeric stamp leaves the string unparsed and kept whole as the value, while an
        // empty stamp parses as 0.
        assertEquals("brix1:x:abc", tm.parseToken("brix1:x:abc").value);
        assertEquals(0L, tm.parseToken("brix1::abc").epochMs);
    }

    @Test
    public void postJsonSendsBearerAndRequestId() throws Exception {
        List<Headers> seen = new ArrayList<>();
        HttpServer ok = serve(200, "{}".getBytes(), seen), bad = serve(500, new byte[0], null);
        try {
            // The é shows the JSON body arrives exactly as sent, as the recorded body entry checks
            // below.
            assertTrue(tm.postJson(base(ok) + "/v1/x", "tok", "{\"a\":\"é\"}", 2000, 2000));
            assertTrue(tm.postJson(base(ok) + "/v1/x", "tok", "{}", 2000, 2000));
            // A 500 reply here, and a refused connection after stop, both return false instead of
            // throwing.
            assertFalse(tm.postJson(base(bad) + "/v1/x", "tok", "{}", 2000, 2000));
        } finally {
            ok.stop(0);
            bad.stop(0);
        }
        assertFalse(tm.postJson(base(ok) + "/v1/x", "tok", "{}", 2000, 2000));
        Headers h = seen.get(0);
        assertEquals("Bearer tok", h.getFirst("Authorization"));
        assertEquals("application/json", h.getFirst("Content-Type"));
        assertEquals("{\"a\":\"é\"}", h.getFirst("body"));
        // Request ids look like pand.<base36>.<base36>; the last part goes up by one per request,
        // for example from a to b.
        String id = h.getFirst("x-brix-request-id"), next = seen.get(1).getFirst("x-brix-request-id");
        assertTrue(id, id.matches("pand\\.[0-9a-z]+\\.[0-9a-z]+"));
        assertEquals(Long.parseLong(id.substring(id.lastIndexOf('.') + 1), 36) + 1,
                Long.parseLong(next.substring(next.lastIndexOf('.') + 1), 36));
    }

    @Test
    public void urlValidatorChecksHostsAndParsesStoredValues() throws Exception {
        // Host checks ignore case and a trailing dot; api-eu and api.eu are accepted but
        // api.europe is not.
        assertTrue(uv.isTrustedHost("API.player-service.example.", null));
        assertTrue(uv.isTrustedHost("api-eu.player-service.example", null));
        assertTrue(uv.isTrustedHost("api.eu.player-service.example", null));
        assertFalse(uv.isTrustedHost("api.europe.player-service.example", null));
        // The second argument adds one more accepted host, matched with the same case and
        // trailing-dot handling.
        assertTrue(uv.isTrustedHost("lan.local", "LAN.local."));
        assertFalse(uv.isTrustedHost("evil.example", "lan.local"));
        assertFalse(uv.isTrustedHost("..", null));
        // The host comes back lowercased and without IPv6 brackets, or null when the text is not a
        // URI.
        assertEquals("::1", uv.extractHost("http://[::1]:8080/x"));
        assertEquals("host.example", uv.extractHost("https://Host.Example/"));
        assertNull(uv.extractHost("not a uri"));
        // A root URI has a bare / path with no user info and no query.
        assertTrue(uv.isRootUri(new URI("https://h/")));
        assertFalse(uv.isRootUri(new URI("https://u@h/")));
        assertFalse(uv.isRootUri(new URI("https://h/?q")));
        // Stored values may be plain text, trimmed, or JSON with value and an optional setAt; a
        // blank value or unparseable input gives null.
        assertEquals("http://a", uv.parseStoredValue("  http://a \n").value);
        StoredValue v = uv.parseStoredValue("{\"value\":\" http://b \",\"setAt\":5}");
        assertEquals("http://b", v.value);
        assertEquals(Long.valueOf(5), v.setAt);
        assertNull(uv.parseStoredValue("{\"value\":\"http://c\"}").setAt);
        assertNull(uv.parseStoredValue("{\"value\":\" \"}"));
        assertNull(uv.parseStoredValue("{broken"));
        assertNull(uv.parseStoredValue(" "));
    }

    @Test
    public void unreachableOverrideIsDroppedAndAppRestarts() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File override = new File(a.getFilesDir(), "apibase.override");
        // the default is never stored as an override
        Network2.rememberApiBase(a, MainActivity.DEFAULT_API_BASE);
        assertFalse(override.exists());
        // live answers 404, which still counts as reachable; dead is stopped at once so its base
        // points at a closed port.
        HttpServer live = serve(404, new byte[0], null), dead = serve(200, new byte[0], null);
        String deadBase = base(dead);
        dead.stop(0);
        AppConfig cfg = new AppConfig(base(live), "", "");
        try {
            // an override that answers (any status) stays
            run(new TaskRunnable(a, base(live) + "/", cfg, base(live) + "/", 1));
            assertEquals(base(live) + "/", uv.parseStoredValue(Files.readString(override.toPath())).value);
            assertTrue(UrlValidator.isServerReachable(base(live)));
            assertFalse(UrlValidator.isServerReachable(deadBase));
            // An override that cannot be reached is deleted and logged, and the app sets up a
            // restart.
            run(new TaskRunnable(a, deadBase, cfg, deadBase, 1));
        } finally {
            live.stop(0);
        }
        assertFalse(override.exists());
        assertTrue(Network2.readLines(Network2.logFile(a)).toString().contains("apibase-override-dropped"));
        // The kill is posted to the main looper, so the process is only killed once the looper is
        // idled.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(a.isFinishing());
        // Before exiting, the app writes Long.MAX_VALUE to kiosk-alive and logs the exit as
        // deliberate.
        assertEquals(String.valueOf(Long.MAX_VALUE), Files.readString(new File(a.getFilesDir(), "kiosk-alive").toPath()));
        assertTrue(Network2.readLines(Network2.logFile(a)).toString().contains("deliberate exit for restart"));
    }

    /**
     * Runs r on a fresh thread and waits at most 30 seconds, so a hung task cannot hold up the
     * test forever.
     */
    static void run(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join(30_000);
    }
}
