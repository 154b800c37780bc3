/*
 * Checks the two-slot web bundle installer, which writes each bundle into the slot that is not
 * active and then makes that slot active. Progress is tracked in its preferences under active,
 * lastGood, unconfirmed and activeVersion. A start that never reaches rendered raises unconfirmed.
 * On the third unconfirmed start the installer rolls back to lastGood, or to the bundled asset
 * page when there is none. Free space is set through ShadowStatFs before installing because
 * installBundle refuses when space is short.
 */
package apk.install;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnonor.player.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import static com.elnonor.player.PlayerScreenTest.page;
import static com.elnonor.player.PlayerScreenTest.start;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BundleInstallerTest {
    static final String ASSET = "file:///android_asset/index.html";
    final Context ctx = RuntimeEnvironment.getApplication();
    final BundleInstaller b = new BundleInstaller(ctx);
    final SharedPreferences p = b.prefs;

    String js(File slot) throws Exception {
        return Files.readString(new File(slot, "dist/player.js").toPath());
    }

    String log() {
        return Network2.readLines(Network2.logFile(ctx)).toString();
    }

    @Test
    public void installsIntoInactiveSlotAndMakesItActive() throws Exception {
        ShadowStatFs.registerStats(ctx.getCacheDir(), 100_000, 100_000, 100_000);
        // With nothing installed the asset page is active. The version " 1.2 " is stored trimmed,
        // and a blank version removes activeVersion.
        assertEquals(ASSET, b.resolveActiveUrl());
        assertTrue(b.installBundle(" 1.2 ", "one".getBytes()));
        assertEquals("file://" + new File(b.slotA, "index.html").getAbsolutePath(), b.resolveActiveUrl());
        assertEquals("A", b.activeSlot);
        assertEquals("one", js(b.slotA));
        assertTrue(new File(b.slotA, "src/styles.css").exists());
        assertEquals("1.2", p.getString("activeVersion", null));

        // Installing resets unconfirmed to 0, keeps lastGood while it names the slot not being
        // written, and leaves no bundle-stage- directories behind.
        p.edit().putString("lastGood", "A").putInt("unconfirmed", 2).commit();
        assertTrue(b.installBundle("  ", "two".getBytes()));
        assertEquals("B", p.getString("active", null));
        assertEquals(0, p.getInt("unconfirmed", -1));
        assertFalse(p.contains("activeVersion"));
        assertEquals("one", js(b.slotA));
        assertEquals("two", js(b.slotB));
        assertEquals("A", p.getString("lastGood", null));
        assertEquals(0, ctx.getCacheDir().list((d, n) -> n.startsWith("bundle-stage-")).length);

        // B never confirmed: the next bundle overwrites A, the last good slot, so lastGood is dropped
        assertTrue(b.installBundle("3", "three".getBytes()));
        assertEquals("A", p.getString("active", null));
        assertEquals("three", js(b.slotA));
        assertFalse(p.contains("lastGood"));
    }

    @Test
    public void playerRunsTheSlotsCodeUntilUnconfirmedRebuildsRollItBack() {
        ShadowStatFs.registerStats(ctx.getCacheDir(), 100_000, 100_000, 100_000);
        assertTrue(b.installBundle("1", "one()".getBytes()));
        MainActivity a = start().get();
        // The slot's dist/player.js is inlined as a page script, and the start counts one
        // unconfirmed boot until rendered marks slot A as last good.
        assertTrue(a.pageHtml.contains("<script>one()</script>"));
        assertEquals(1, p.getInt("unconfirmed", 0));
        page(a).rendered();
        assertEquals("A", p.getString("lastGood", null));
        assertEquals(0, p.getInt("unconfirmed", -1));
        assertTrue(b.installBundle("2", "two()".getBytes()));
        // Each rebuild starts unconfirmed slot B again, so counts 1 and 2 keep two(); count 3
        // rolls back, and one() from slot A is shown.
        for (int i = 1; i <= 3; i++) {
            MainActivity.rebuildWebView(a, "test");
            assertEquals(i < 3, a.pageHtml.contains("two()"));
        }
        assertTrue(a.pageHtml.contains("one()"));
    }

    @Test
    public void refusesBundleWithoutRoomForPayloadAndReserve() {
        // 8000 blocks of 4 KiB: 32,768,000 B, short of 1 B + 32 MiB
        ShadowStatFs.registerStats(ctx.getCacheDir(), 100_000, 8_000, 8_000);
        // A 1-byte bundle is refused, nothing becomes active and slot A is never created.
        assertFalse(b.installBundle("1", new byte[1]));
        assertNull(p.getString("active", null));
        assertFalse(b.slotA.exists());
        assertTrue(log().contains("bundle-install-lowdisk"));
    }

    @Test
    public void rollsBackAfterThreeUnconfirmedBoots() throws Exception {
        // Slot A gets an empty index.html so that rolling back to it has a page; with active B
        // lacking one, resolveActiveUrl gives the asset page.
        new File(b.slotA, "index.html").getParentFile().mkdirs();
        new File(b.slotA, "index.html").createNewFile();
        p.edit().putString("active", "B").putString("lastGood", "A").putString("activeVersion", "9").commit();
        assertEquals(ASSET, b.resolveActiveUrl());
        // The first two calls only count, and the third switches to lastGood, zeroes the counter
        // and drops activeVersion.
        b.rollbackIfUnconfirmed();
        b.rollbackIfUnconfirmed();
        assertEquals("B", p.getString("active", null));
        assertEquals(2, p.getInt("unconfirmed", 0));
        b.rollbackIfUnconfirmed();
        assertEquals("A", p.getString("active", null));
        assertEquals(0, p.getInt("unconfirmed", -1));
        assertFalse(p.contains("activeVersion"));
        assertTrue(b.resolveActiveUrl().endsWith("player-A/index.html"));
        assertTrue(log().contains("from=B to=A"));
        // the confirmed slot is not counted
        b.rollbackIfUnconfirmed();
        assertEquals(0, p.getInt("unconfirmed", -1));

        // nothing known good: the rollback falls back to the bundled asset
        p.edit().remove("lastGood").commit();
        for (int i = 0; i < 3; i++) b.rollbackIfUnconfirmed();
        assertFalse(p.contains("active"));
        assertEquals(ASSET, b.resolveActiveUrl());
        assertTrue(log().contains("from=A to=factory"));
    }
}
