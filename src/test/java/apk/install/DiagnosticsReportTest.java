/*
 * Checks the JSON diagnostics report under Robolectric: the first test seeds shared preferences,
 * one recorded app exit and file-system sizes, builds the report once and reads each section back;
 * the second calls the section helper and exit-reason naming directly.
 */
package apk.install;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsReportTest {
    @Test
    public void buildsReportWithListedSectionsOnly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Only reboot_count should reach the report; bootToken here and pendingSha below must stay
        // out.
        ctx.getSharedPreferences("brix_boot", 0).edit().putInt("reboot_count", 3).putString("bootToken", "t").commit();
        ctx.getSharedPreferences("brix.apk", 0).edit().putString("failedShas", "ab").putString("pendingSha", "cd").commit();
        // Package, pid 7, exit reason 6 (ApplicationExitInfo's ANR code) and status 0; the report
        // must name this exit "anr".
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(ctx.getPackageName(), 7, 6, 0);
        // The shadow uses 4096-byte blocks, so the expected figures are available blocks × 4096
        // (40 → 163840) and total blocks × 4096 (100 → 409600); the free-block count is not what
        // the report uses.
        ShadowStatFs.registerStats(ctx.getFilesDir(), 100, 50, 40);
        ShadowStatFs.registerStats(ctx.getCacheDir(), 10, 5, 4);
        String text = DiagnosticsReport.buildReport(ctx);
        assertTrue(text.length() <= 524224);
        JSONObject r = new JSONObject(text);
        JSONArray threads = r.getJSONArray("threads");
        // Each thread entry begins with the quoted thread name followed by " prio=", so the test
        // thread is found by that prefix.
        String me = "\"" + Thread.currentThread().getName() + "\" prio=";
        boolean found = false;
        for (int i = 0; i < threads.length(); i++) found |= threads.getString(i).startsWith(me);
        assertTrue(found);
        assertTrue(r.getJSONObject("meminfo").getLong("heapMax") > 0);
        JSONObject exit = r.getJSONArray("exitReasons").getJSONObject(0);
        assertEquals("anr", exit.getString("reason"));
        JSONObject prefs = r.getJSONObject("prefs");
        assertEquals("{\"reboot_count\":3}", prefs.getJSONObject("brix_boot").toString());
        assertEquals("{\"failedShas\":\"ab\"}", prefs.getJSONObject("brix.apk").toString());
        // A listed store with no entries still appears, as an empty object.
        assertEquals(0, prefs.getJSONObject("brix.bundles").length());
        assertEquals("{\"filesFree\":163840,\"filesTotal\":409600,\"cacheFree\":16384,\"cacheTotal\":40960}", r.getJSONObject("storage").toString());
        assertEquals(Build.VERSION.SDK_INT, r.getInt("sdk"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, r.getString("device"));
        assertTrue(Math.abs(System.currentTimeMillis() - r.getLong("at")) < 60000);
        assertNotNull(r.getJSONArray("logcat"));
    }

    @Test
    public void sectionsThatFailAreLeftOutAndCodesNamed() throws Exception {
        JSONObject o = new JSONObject();
        // A supplier that throws, or one that returns null, leaves its section out of the object.
        DiagnosticsReport.putSection(o, "bad", () -> { throw new IllegalStateException(); });
        DiagnosticsReport.putSection(o, "none", () -> null);
        DiagnosticsReport.putSection(o, "ok", () -> 1);
        assertEquals("{\"ok\":1}", o.toString());
        assertEquals("exit-self", DiagnosticsReport.exitReasonName(1));
        assertEquals("package-updated", DiagnosticsReport.exitReasonName(16));
        // Codes without a name become "code-" followed by the number.
        assertEquals("code-17", DiagnosticsReport.exitReasonName(17));
    }
}
