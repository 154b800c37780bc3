/*
 * Tests KioskSupport's handling of app data on disk: the one-time capture of a legacy identity
 * from SharedPreferences and an mmdjson file, the prepair.json rewrite, and the WebView data wipe.
 * Files are written under the Robolectric application's data, files and cache directories through
 * the put helper.
 */
package app.kiosk.support;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class KioskLegacyDataTest {
    final Application app = RuntimeEnvironment.getApplication();
    final File data = new File(app.getApplicationInfo().dataDir);

    /**
     * Creates missing parent directories first and overwrites any existing content.
     */
    File put(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void legacyIdentityIsCapturedOnceFromPrefsAndMmdjson() throws Exception {
        SharedPreferences zm = app.getSharedPreferences("config", 0);
        // With no legacy preferences and no files, there is no identity to capture.
        assertNull(KioskSupport.captureLegacyIdentity(app));
        // The machine id is given padding to show trimming, and the org value is blank so that it
        // is dropped.
        zm.edit().putString("deezbox_machine_id", " m-1 ").putString("deezbox_token", "tk").putString("deezbox_orgunique", " ").commit();
        // an mmdjson holding only "request" gives no display (and no agent.db is there)
        File mmd = put(new File(data, "files/media_info/mmdjson"), "{\"request\":{}}");
        // The trimmed machine id and the token are kept and the blank org field is omitted; the
        // mmdjson adds nothing.
        assertEquals("{\"machineId\":\"m-1\",\"token\":\"tk\"}", KioskSupport.captureLegacyIdentity(app));
        // The captured snapshot is kept in brix_zm_legacy; clearing it lets the next call capture
        // again.
        app.getSharedPreferences("brix_zm_legacy", 0).edit().clear().commit();
        put(mmd, "{\"request\":{},\"name\":\"lobby\"}");
        String snap = KioskSupport.captureLegacyIdentity(app);
        JSONObject o = new JSONObject(snap);
        assertEquals("lobby", o.getJSONObject("display").getString("name"));
        // The "request" member is stripped from the display copied from mmdjson.
        assertFalse(o.getJSONObject("display").has("request"));
        assertEquals("mmdjson", o.getString("displaySource"));
        zm.edit().putString("deezbox_machine_id", "m-2").commit();
        // Once captured, later preference changes do not alter the snapshot returned.
        assertEquals(snap, KioskSupport.captureLegacyIdentity(app));
    }

    @Test
    public void prepairFileIsRewrittenWithoutNullFields() throws Exception {
        File f = new File(app.getFilesDir(), "prepair.json");
        // Each call replaces the file entirely and leaves out null fields rather than writing JSON
        // null.
        KioskSupport.writePrepairFile(app, "ws-1", null);
        assertEquals("{\"workspaceId\":\"ws-1\"}", new String(Files.readAllBytes(f.toPath())));
        KioskSupport.writePrepairFile(app, null, "tok");
        assertEquals("{\"token\":\"tok\"}", new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void clearWebViewDataWipesAppStateButNotOtherPrefs() throws Exception {
        // Covers WebView storage, the whole cache directory, the event log, and the agent database
        // together with its WAL file.
        File[] gone = {put(new File(data, "app_webview/Default/Cookies"), "c"), put(new File(app.getCacheDir(), "WebView/x"), "x"),
                put(new File(app.getCacheDir(), "other"), "o"), put(new File(app.getFilesDir(), "events.jsonl"), "{}"),
                put(new File(data, "databases/agent.db"), "db"), put(new File(data, "databases/agent.db-wal"), "w")};
        app.getSharedPreferences("brix_boot", 0).edit().putInt("reboot_count", 4).commit();
        app.getSharedPreferences("brix_recovery", 0).edit().putBoolean("blocked", true).commit();
        KioskSupport.clearWebViewData(app);
        for (File f : gone) assertFalse(f.getPath(), f.exists());
        assertEquals(0, app.getSharedPreferences("brix_boot", 0).getInt("reboot_count", 0));
        // brix_boot is removed both in memory (the count reads back as 0) and as its backing XML
        // file.
        assertFalse(new File(data, "shared_prefs/brix_boot.xml").exists());
        // Other preference files, such as brix_recovery, survive the wipe.
        assertTrue(app.getSharedPreferences("brix_recovery", 0).getBoolean("blocked", false));
    }
}
