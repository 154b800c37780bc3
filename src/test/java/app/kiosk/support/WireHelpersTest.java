package app.kiosk.support;

import static app.kiosk.support.KioskSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.usb.*;
import android.net.Uri;
import android.os.SystemClock;
import apk.install.NetState;
import apk.install.SerialSettings;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class WireHelpersTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void lineCodingAndLittleEndianWords() {
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, lineCodingBytes(new SerialSettings(9600, 8, 1, "none", false)));
        assertArrayEquals(new byte[]{0, 0x10, 0x0E, 0, 2, 1, 5}, lineCodingBytes(new SerialSettings(921600, 5, 2, "o", false)));
        assertEquals(3, lineCodingBytes(new SerialSettings(9600, 8, 1, "MARK", false))[5]);
        assertEquals(0, lineCodingBytes(new SerialSettings(9600, 8, 1, "weird", false))[5]);
        byte[] w = {1, 0, 0, (byte) 0x80, 9};
        assertEquals(2147483649L, readUInt32(w, 0));
        writeLe32(w, 0x1FEDCBA98L, 1);
        assertArrayEquals(new byte[]{1, (byte) 0x98, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE}, w);
    }

    @Test
    public void jsonStringIsSafeInScript() throws Exception {
        String s = "a\"b\\c</script>&\u2028\u2029\n\u007f\u00e9";
        String q = toJsonString(s);
        assertEquals("\"a\\\"b\\\\c\\u003c/script\\u003e\\u0026\\u2028\\u2029\\u000a\\u007f\u00e9\"", q);
        assertEquals(s, new JSONTokener(q).nextValue());
    }

    @Test
    public void pptIdsAndOrigins() {
        assertTrue(isValidPptId(" ppt_Ab0_12345 "));
        assertTrue(isValidPptId("ppt_" + "a".repeat(124)));
        for (String bad : new String[]{null, "ppt_Ab0_123", "ppt_" + "a".repeat(125), "ppt_Ab0-12345", "PPT_Ab0_12345"}) {
            assertFalse(bad, isValidPptId(bad));
        }
        assertTrue(isSameOrigin("https://Api.example", "https://api.EXAMPLE:443/x?y"));
        assertTrue(isSameOrigin("http://10.0.0.1:80", "HTTP://10.0.0.1/"));
        for (String other : new String[]{null, "http://api.example/", "https://api.example:8443/", "https://x.example/", "file:///a"}) {
            assertFalse(other, isSameOrigin("https://api.example", other));
        }
        assertEquals(-1, effectivePort(Uri.parse("ftp://h/")));
    }

    @Test
    public void staleTimestampsAndHeartbeat() throws Exception {
        assertTrue(isStale(100000, 5000, 90000));
        assertFalse(isStale(100000, 10000, 90000));
        assertTrue(isStale(100000, 100001, 90000));
        assertNull(readTimestampFile(ctx, "kiosk-alive"));
        assertFalse(isHeartbeatStale(ctx));
        writeTimestampFile(ctx, "kiosk-alive", SystemClock.elapsedRealtime() - 1000);
        assertFalse(isHeartbeatStale(ctx));
        writeTimestampFile(ctx, "kiosk-alive", SystemClock.elapsedRealtime() - 90001);
        assertTrue(isHeartbeatStale(ctx));
        writeTimestampFile(ctx, "kiosk-alive", SystemClock.elapsedRealtime() + 5000);
        assertTrue(isHeartbeatStale(ctx));
        writeTimestampFile(ctx, "t", -42);
        assertEquals(Long.valueOf(-42), readTimestampFile(ctx, "t"));
        assertFalse(new File(ctx.getFilesDir(), "t.tmp").exists());
        Files.writeString(new File(ctx.getFilesDir(), "t").toPath(), " 42\n");
        assertEquals(Long.valueOf(42), readTimestampFile(ctx, "t"));
        Files.writeString(new File(ctx.getFilesDir(), "t").toPath(), "4x");
        assertNull(readTimestampFile(ctx, "t"));
    }

    @Test
    public void logEntryAndBootReport() throws Exception {
        JSONObject e = new JSONObject(buildLogEntry(1, 2, "warn", "a-tag-longer-than-16", "m".repeat(250), new JSONObject().put("k", 1)));
        assertEquals("a-tag-longer-tha", e.getString("tag"));
        assertEquals(200, e.getString("msg").length());
        assertEquals("shell", e.getString("src"));
        assertEquals(1, e.getJSONObject("data").getInt("k"));
        assertFalse(new JSONObject(buildLogEntry(1, 2, "info", "t", "m", null)).has("data"));
        List<String> lines = Arrays.asList("{\"t\":5}", "junk", "{\"t\":3}");
        JSONObject r = buildBootReport(lines, 10, 20, 30, null, 2, "1.0");
        assertEquals(2, r.getJSONArray("entries").length());
        assertEquals(5, r.getJSONObject("firstFailAt").getLong("t"));
        assertEquals(JSONObject.NULL, r.getJSONObject("identity").get("appUptimeSec"));
        String id = r.getString("clientId");
        assertTrue(id, id.matches("anoj\\.[0-9a-f]{32}"));
        assertEquals(id, buildBootReport(lines, 99, 0, 0, 1, 0, "2").getString("clientId"));
        assertNotEquals(id, buildBootReport(lines.subList(0, 2), 10, 20, 30, null, 2, "1.0").getString("clientId"));
        assertEquals(JSONObject.NULL, buildBootReport(Collections.emptyList(), 1, 1, 1, 1, 1, "1").get("firstFailAt"));
    }

    @Test
    public void usbDescriptionCacheListingAndNetState() throws Exception {
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/1/2", 0x1234, 0xABCD, 0, 0, 0, "M", null, "1",
                new UsbConfiguration[0], "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
        assertEquals("USB 1234:abcd", describeUsbDevice(d));
        for (String n : new String[]{"a.bin", "WebViewCache", "org.Chromium.x"}) new File(ctx.getCacheDir(), n).createNewFile();
        List<File> kept = listCacheFiles(ctx);
        assertEquals(1, kept.size());
        assertEquals("a.bin", kept.get(0).getName());
        NetState on = new NetState(true, false, false);
        assertEquals(on, new NetState(true, false, false));
        assertEquals(on.hashCode(), new NetState(true, false, false).hashCode());
        assertNotEquals(on, new NetState(true, true, true));
    }
}
