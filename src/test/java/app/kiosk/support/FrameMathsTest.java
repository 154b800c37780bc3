/*
 * Checks KioskSupport's pure computations and the RelaunchBackoff schedule under Robolectric.
 * These cover decoder capability JSON, copy-mode planning against a 98 % pixel threshold, luma and
 * edge statistics of bitmaps, and relaunch delays. Each test builds its inputs inline and shares
 * no state with the others.
 */
package app.kiosk.support;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import apk.install.CopyPlan;
import apk.install.DecoderInfo;
import apk.install.ImageStats;
import apk.install.RelaunchBackoff;
import apk.install.Resolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameMathsTest {
    @Test
    public void codecCapabilitiesCountHardwareDecodersOnly() throws Exception {
        // Judging by the results below, the last flag marks the software decoders: their 64 and 32
        // instance counts never reach the capabilities.
        ArrayList<DecoderInfo> d = new ArrayList<>(Arrays.asList(
                new DecoderInfo("c2.hw.avc", "video/avc", 4, false, false),
                new DecoderInfo("c2.hw.avc2", "video/avc", 16, true, false),
                new DecoderInfo("c2.sw.avc", "video/avc", 64, true, true),
                new DecoderInfo("c2.sw.hevc", "video/hevc", 32, true, true)));
        JSONObject caps = KioskSupport.buildCodecCapabilities(d);
        // 16 is the larger of the two hardware avc counts (4 and 16), so the instances are a
        // maximum, not a sum.
        assertEquals(16, caps.getInt("avcInstances"));
        assertTrue(caps.getBoolean("avc4k"));
        assertTrue(caps.has("hevcInstances"));
        // HEVC has only a software decoder here, so the key is present but holds JSON null rather
        // than being left out.
        assertTrue(caps.isNull("hevcInstances"));
        assertFalse(caps.getBoolean("hevc4k"));
        assertFalse(caps.getBoolean("hevcHw"));
        // Only two of the three avc entries pass, because the software avc entry is left out as
        // well.
        assertEquals(2, KioskSupport.filterByMime(d, "video/avc").size());
        // A count of zero yields JSONObject.NULL rather than 0.
        assertEquals(JSONObject.NULL, KioskSupport.maxInstances(new ArrayList<>(Arrays.asList(
                new DecoderInfo("x", "video/avc", 0, false, false)))));
        // An empty decoder list gives no capabilities object at all.
        assertNull(KioskSupport.buildCodecCapabilities(new ArrayList<>()));
    }

    /**
     * Builds "WxH " for each mode in list order so that both the sort and any filtering can be
     * compared as one string.
     */
    private static String sizes(List<Resolution> modes) {
        StringBuilder b = new StringBuilder();
        for (Resolution r : modes) b.append(r.width).append('x').append(r.height).append(' ');
        return b.toString();
    }

    @Test
    public void planCopyUsesTheNinetyEightPercentRule() {
        // The 0x1080 mode has a zero width and does not appear in the plan's modes.
        ArrayList<Resolution> modes = new ArrayList<>(Arrays.asList(new Resolution(1280, 720),
                new Resolution(0, 1080), new Resolution(1920, 1058), new Resolution(1058, 1920)));
        CopyPlan plan = KioskSupport.planCopy(1920, 1080, modes);
        // 1920x1058 is 2,031,360 pixels, just under 98 % of 2,073,600
        assertTrue(plan.noModeFits);
        // Modes come out largest area first; 1920x1058 and 1058x1920 have equal areas and keep
        // their input order.
        assertEquals("1920x1058 1058x1920 1280x720 ", sizes(plan.modes));
        modes.add(new Resolution(1920, 1059));
        // 1920x1059 is 2,033,280 pixels, which reaches the 2,032,128 threshold, so a mode now fits
        // and it sorts first.
        plan = KioskSupport.planCopy(1920, 1080, modes);
        assertFalse(plan.noModeFits);
        assertEquals("1920x1059 1920x1058 1058x1920 1280x720 ", sizes(plan.modes));
        // With a non-positive target area the threshold is not above zero, so even a 1x1 mode
        // counts as fitting.
        assertFalse(KioskSupport.planCopy(0, -5, new ArrayList<>(Arrays.asList(new Resolution(1, 1)))).noModeFits);
        // No modes at all means nothing fits.
        assertTrue(KioskSupport.planCopy(1, 1, new ArrayList<>()).noModeFits);
    }

    @Test
    public void flatFrameHasNoVarianceOrEdgesAndIsNotRecycled() throws Exception {
        Bitmap flat = Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(100, 150, 200));
        ImageStats s = KioskSupport.computeFrameStats(flat);
        assertEquals(KioskSupport.lumaOf(100, 150, 200), s.lumaMean, 1e-6);
        assertEquals(0.0, s.lumaVariance, 1e-6);
        assertEquals(0.0, s.edgeDensity, 0.0);
        // computeFrameStats leaves the caller's bitmap usable; it must not recycle what it did not
        // create.
        assertFalse(flat.isRecycled());
        JSONObject json = new JSONObject(KioskSupport.imageStatsJson(s));
        assertEquals(s.lumaMean, json.getDouble("lumaMean"), 0.0);
        assertEquals(3, json.length());
    }

    @Test
    public void edgedFrameCountsTheRowsMeetingAtTheEdge() {
        Bitmap b = Bitmap.createBitmap(96, 54, Bitmap.Config.ARGB_8888);
        // Top 27 rows stay black (luma 0) and the bottom 27 become white (luma 255).
        for (int y = 27; y < 54; y++) for (int x = 0; x < 96; x++) b.setPixel(x, y, Color.WHITE);
        ImageStats s = KioskSupport.computeFrameStats(b);
        assertEquals(127.5, s.lumaMean, 1e-6);
        // Half the pixels at 0 and half at 255 give a mean of 127.5 and a variance of 127.5
        // squared.
        assertEquals(127.5 * 127.5, s.lumaVariance, 1e-3);
        // 1/54 of 96x54 = 5,184 pixels is 96, exactly one row's worth of edge pixels.
        assertEquals(1.0 / 54, s.edgeDensity, 1e-9);
        // a row's last pixel has no right neighbour: [black black / white black] has two edge pixels
        Bitmap two = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        two.setPixel(0, 1, Color.WHITE);
        assertEquals(0.5, KioskSupport.computeFrameStats(two).edgeDensity, 1e-9);
        assertEquals(255.0, KioskSupport.lumaOf(255, 255, 255), 1e-9);
        // White giving 255 shows that the luma weights sum to 1; green alone carries the BT.709
        // weight of 0.7152.
        assertEquals(0.7152 * 255, KioskSupport.lumaOf(0, 255, 0), 1e-9);
    }

    @Test
    public void relaunchBackoffDoublesFromOneMinuteAndCapsAtFifteen() {
        RelaunchBackoff r = new RelaunchBackoff();
        // Counts 0 and 1 both give one minute; from there the delay doubles per count, so 3 gives
        // 60000·2² = 240000.
        assertEquals(60000L, r.backoffMillis(0));
        assertEquals(60000L, r.backoffMillis(1));
        assertEquals(240000L, r.backoffMillis(3));
        assertEquals(480000L, r.backoffMillis(4));
        // Doubling would give 960000 for count 5, so the 15-minute cap of 900000 applies.
        assertEquals(900000L, r.backoffMillis(5));
        // The cap holds for the largest int count without the shift overflowing into a small or
        // negative delay.
        assertEquals(900000L, r.backoffMillis(Integer.MAX_VALUE));
    }
}
