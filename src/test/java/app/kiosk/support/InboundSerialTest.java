/*
 * Drives KioskSupport.openInboundSerial against fake USB devices registered in Robolectric's
 * UsbManager. The Port shadow records the CDC line coding the code sends and feeds queued bytes to
 * bulk IN reads. The happy-path test picks the only permitted CDC device, checks the line coding
 * bytes, and checks that bytes arriving through the bridge's eval hook become a 'brix:serial'
 * message. The refusal test checks the logged reasons. Port's static fields carry state between
 * calls, and stop() resets the flags after each test.
 */
package app.kiosk.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.*;
import android.os.Parcelable;
import apk.install.CallbackAdapter;
import com.elnonor.player.BrixBridge;
import com.elnonor.player.MainActivity;
import java.util.*;
import java.util.concurrent.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InboundSerialTest.Port.class)
public class InboundSerialTest {
    /** Adds what ShadowUsbDeviceConnection lacks: the line coding sent and bytes arriving on bulk IN. */
    @Implements(UsbDeviceConnection.class)
    public static class Port extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates shadow instances itself; tests reach the port only
         * through these class-level fields.
         */
        static final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
        static byte[] coding;
        static int index, closed;

        @Implementation
        protected int controlTransfer(int type, int request, int value, int idx, byte[] buf, int len, int timeout) {
            // 0x21/0x20 is the CDC class request SET_LINE_CODING; only it is recorded, together
            // with the interface index it targets.
            if (type == 33 && request == 32) {
                coding = Arrays.copyOf(buf, len);
                index = idx;
            }
            // Reporting the full length makes every control transfer look successful.
            return len;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            byte[] d = null;
            try {
                // Blocks for up to the caller's timeout, so the code's read loop sees data as soon
                // as a test adds it to the queue.
                d = incoming.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) { }
            // -1 tells the reader that nothing arrived within the timeout.
            if (d == null) return -1;
            System.arraycopy(d, 0, buf, 0, d.length);
            return d.length;
        }

        @Implementation
        protected void close() {
            // Counts closes so that a test can see that reopening released the earlier connection.
            closed++;
        }
    }

    Context ctx = RuntimeEnvironment.getApplication();
    UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

    /**
     * Each device has a comm interface with id 3 and a data interface with id 4, whose class is
     * the given dataClass and which has bulk OUT 0x02 and bulk IN 0x81 endpoints. 10 is the CDC
     * Data class and 255 is vendor-specific.
     */
    UsbDevice device(String name, int dataClass, boolean permitted) {
        UsbInterface comm = new UsbInterface(3, 0, "comm", 2, 2, 1);
        UsbInterface data = new UsbInterface(4, 0, "data", dataClass, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x02, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "c", 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{comm, data});
        UsbDevice d = new UsbDevice.Builder(name, 0x2341, 0x43, 2, 0, 0, "Maker", "Adapter", "1.0",
                new UsbConfiguration[]{cfg}, "SN", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The permission flag decides whether UsbManager reports hasPermission for this device.
        shadowOf(usb).addOrUpdateUsbDevice(d, permitted);
        return d;
    }

    @After
    public void stop() {
        // Clearing inboundActive stops the reader started by a test, so the next test begins
        // closed.
        KioskSupport.inboundActive = false;
        Port.coding = null;
        Port.closed = 0;
    }

    @Test
    public void opensFirstPermittedCdcDeviceAndEmitsMessages() throws Exception {
        // Not permitted, so it is skipped although it is CDC.
        device("/dev/bus/usb/001/002", 10, false);
        // Permitted but vendor-class, so it is skipped as not CDC-ACM.
        device("/dev/bus/usb/001/003", 255, true);
        device("/dev/bus/usb/001/004", 10, true);
        LinkedBlockingQueue<String> js = new LinkedBlockingQueue<>();
        BrixBridge bridge = new BrixBridge(Robolectric.buildActivity(MainActivity.class).get());
        bridge.setEvalJs(s -> js.add((String) s));
        assertTrue(KioskSupport.openInboundSerial(ctx, "{\"baud\":115200,\"dataBits\":7,\"stopBits\":2,\"parity\":\" Even \"}",
                new CallbackAdapter(0, bridge)));
        // 115200 = 0x0001C200 little-endian, then stop bits code 2 (two bits), parity code 2
        // (even, after trimming and ignoring case) and 7 data bits.
        assertArrayEquals(new byte[]{0x00, (byte) 0xC2, 0x01, 0, 2, 2, 7}, Port.coding);
        // SET_LINE_CODING goes to the comm interface (id 3), not the data interface.
        assertEquals(3, Port.index);
        Port.incoming.add(new byte[]{'H', 'i', (byte) 0xC3, 0x7F});
        String call = js.poll(5, TimeUnit.SECONDS);
        assertTrue(call, call.contains("'brix:serial'"));
        // The payload is a JS string literal passed to JSON.parse; JSONTokener unquotes it and the
        // result is then parsed as the message object.
        String quoted = call.substring(call.indexOf("JSON.parse(") + 11, call.indexOf(")}));"));
        JSONObject msg = new JSONObject((String) new JSONTokener(quoted).nextValue());
        assertEquals("4869c37f", msg.getString("hex"));
        // Bytes outside printable ASCII, here 0xC3 and 0x7F, show as '.' in the ascii form.
        assertEquals("Hi..", msg.getString("ascii"));
        assertTrue(Math.abs(System.currentTimeMillis() - msg.getLong("at")) < 10000);
        // Malformed settings and a null callback are accepted; the open still succeeds with
        // defaults.
        assertTrue(KioskSupport.openInboundSerial(ctx, "{bad", null));
        // Reopening closes the connection left by the previous open.
        assertEquals(1, Port.closed);
        // Defaults: 9600 baud (0x2580), one stop bit, no parity, 8 data bits.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, Port.coding);
        assertTrue(KioskSupport.openInboundSerial(ctx, "{\"baud\":5,\"dataBits\":12,\"stopBits\":0,\"parity\":\"space\"}", null));
        // Out-of-range values are clamped or replaced: baud 5 becomes 300 (0x012C), 12 data bits
        // become 8, stop bits 0 maps to one, and "space" is parity code 4.
        assertArrayEquals(new byte[]{0x2C, 0x01, 0, 0, 0, 4, 8}, Port.coding);
    }

    @Test
    public void refusesWithoutDevicePermissionOrCdc() {
        // No USB device is attached, so the open fails.
        assertFalse(KioskSupport.openInboundSerial(ctx, null, null));
        device("/dev/bus/usb/001/005", 10, false);
        assertFalse(KioskSupport.openInboundSerial(ctx, null, null));
        shadowOf(usb).removeUsbDevice(usb.getDeviceList().get("/dev/bus/usb/001/005"));
        device("/dev/bus/usb/001/006", 255, true);
        // After the unpermitted device is removed, only a vendor-class device remains, so the open
        // fails again.
        assertFalse(KioskSupport.openInboundSerial(ctx, null, null));
        assertFalse(KioskSupport.inboundActive);
        // No line coding is ever sent on a refused open.
        assertNull(Port.coding);
        // Each refusal logs its own reason under BrixSerial, naming the device by vendor:product
        // ids and product name.
        String log = ShadowLog.getLogsForTag("BrixSerial").toString();
        assertTrue(log, log.contains("no USB device attached") && log.contains("USB permission not granted for USB 2341:0043 (Adapter)")
                && log.contains("USB 2341:0043 (Adapter) is not CDC-ACM"));
    }
}
