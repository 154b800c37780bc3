/*
 * A Runnable whose mode selects one of four jobs, with target, payload, extra and callback cast to
 * different types in each mode. Mode 0 draws a capture WebView into a Bitmap and passes it, or
 * null, to the callback. Mode 1 applies an API base to Network2, and may delete an override that
 * does not answer and post ActivityTask mode 6. Mode 2 loops reading a USB bulk endpoint and emits
 * each chunk as JSON. Every other mode plays a source on a VideoPlane and reports a failure to it.
 */
package apk.install;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;
import android.webkit.WebView;

import com.elnonor.player.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import app.kiosk.support.KioskSupport;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class TaskRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final Object callback;

    /**
     * The roles of the arguments change with the mode. In mode 0, target is the finished flag,
     * payload the PendingRequest, extra the WebView and cb the bitmap callback.
     */
    public TaskRunnable(Object target, Object payload, Object extra, Object cb, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.callback = cb;
    }

    @Override
    public final void run() {
        try {
            Bitmap bitmap = null;
            switch (this.mode) {
                case 0: {
                    PendingRequest req = (PendingRequest) this.payload;
                    WebView wv = (WebView) this.extra;
                    Ref.BooleanRef state = (Ref.BooleanRef) this.target;
                    // If the capture was marked finished before this delayed draw ran, nothing is
                    // drawn or reported.
                    if (state.element) {
                        return;
                    }
                    try {
                        // With ARGB_8888, a 1280x720 capture takes 1280*720*4 = 3686400 bytes. A
                        // failure here, such as a zero size or running out of memory, leaves
                        // bitmap null, and the callback still gets called.
                        Bitmap drawn = Bitmap.createBitmap(req.width, req.height, Bitmap.Config.ARGB_8888);
                        wv.draw(new Canvas(drawn));
                        bitmap = drawn;
                    } catch (Throwable t) {
                        Log.w("LanPageCapture", "draw failed: " + t);
                    }
                    ((Function1) this.callback).invoke(bitmap);
                    return;
                }
                case 1: {
                    MainActivity activity = (MainActivity) this.target;
                    String base = (String) this.payload;
                    AppConfig cfg = (AppConfig) this.extra;
                    try {
                        Context applicationContext = activity.getApplicationContext();
                        Network2.initialize(applicationContext);
                        Network2 instance = Network2.INSTANCE;
                        instance.attach(activity.getApplicationContext());
                        Network2.applyApiBase(activity.getApplicationContext(), base);
                        Network2.rememberApiBase(activity.getApplicationContext(), base);
                    } catch (Throwable tt) {
                    }
                    String finalBase;
                    try {
                        finalBase = cfg.apiBase;
                    } catch (Throwable t) {
                        // If apiBase cannot be read, the job ends before any override check.
                        return;
                    }
                    String override = (String) this.callback;
                    if (override != null) {
                        try {
                            // An override that does not answer while production does is dropped, then the app restarts
                            if (!kotlin.text.StringsKt.isBlank(finalBase) && !override.equals(finalBase)
                                    && !UrlValidator.isServerReachable(override) && UrlValidator.isServerReachable(finalBase)) {
                                File dir = activity.getFilesDir();
                                try {
                                    // A failed delete does not stop the report or the restart.
                                    new File(dir, "apibase.override").delete();
                                } catch (Throwable tt) {
                                }
                                Log.w("KioskApp", "apiBase override " + override + " does not answer; production does \u2014 dropping it and restarting");
                                try {
                                    Context applicationContext = activity.getApplicationContext();
                                    String message = "override " + override + " unreachable at boot while " + finalBase + " answers; restarting on " + finalBase;
                                    Network2.reportIssue(applicationContext, "apibase-override-dropped", message, "boot", null);
                                } catch (Throwable t) {
                                }
                                // The restart work runs as ActivityTask mode 6 on the UI thread.
                                activity.runOnUiThread(new ActivityTask(activity, 6));
                            }
                        } catch (Throwable t) {
                        }
                    }
                    return;
                }
                case 2: {
                    UsbDeviceConnection conn = (UsbDeviceConnection) this.target;
                    UsbEndpoint ep = (UsbEndpoint) this.payload;
                    SerialSettings settings = (SerialSettings) this.extra;
                    Function1 emit = (Function1) this.callback;
                    // Each transfer fills at most 1024 bytes, and each chunk is copied out before
                    // the next read reuses the buffer.
                    byte[] buf = new byte[1024];
                    // Runs until inboundActive is cleared elsewhere. The 500 ms transfer timeout
                    // bounds how long a cleared flag can go unnoticed during a read.
                    while (KioskSupport.inboundActive) {
                        int n = -1;
                        try {
                            // bulkTransfer returns the byte count, or a negative value on timeout
                            // or error. A throw is also treated as -1, and the loop simply reads
                            // again.
                            n = conn.bulkTransfer(ep, buf, buf.length, 500);
                        } catch (Throwable t) {
                        }
                        if (n > 0) {
                            byte[] data = Arrays.copyOf(buf, n);
                            long ts = System.currentTimeMillis();
                            // The hex field is formatted with DeviceProbe mode 3. A limit of -1
                            // means the join is never truncated.
                            JSONObject object = new JSONObject().put("hex", kotlin.collections.ArraysKt.joinToString(data, "", "", "", -1, "...", new DeviceProbe(3)));
                            // Printable ASCII kept, everything else shown as '.'
                            ArrayList<Character> chars = new ArrayList<>(data.length);
                            for (byte b : data) {
                                int value = b & 0xff;
                                // Example: bytes 0x48 0x69 0x0D give "Hi.". Masking with 0xff
                                // turns bytes above 0x7f into 128 to 255 instead of negative
                                // values, so they also become '.'.
                                chars.add(Character.valueOf(32 <= value && value < 127 ? (char) value : '.'));
                            }
                            // at is the wall-clock time in milliseconds, taken after the read.
                            JSONObject message = object.put("ascii", kotlin.collections.CollectionsKt.joinToString(chars, "", "", "", -1, "...", null)).put("at", ts);
                            if (settings.logInbound) {
                                Log.i("KioskPort", "serial in: " + message.optString("ascii"));
                            }
                            try {
                                // Exceptions from the consumer are swallowed, so one bad message
                                // cannot end the read loop.
                                emit.invoke(message);
                            } catch (Throwable t) {
                            }
                        }
                    }
                    return;
                }
                default: {
                    VideoPlane p = (VideoPlane) this.target;
                    String id = (String) this.payload;
                    String source = (String) this.extra;
                    JSONObject options = (JSONObject) this.callback;
                    Object result;
                    try {
                        // Every mode other than 0, 1 and 2 lands here. Any throwable from play is
                        // captured as a kotlin.Result.Failure instead of propagating.
                        p.play(id, source, options);
                        result = Unit.INSTANCE;
                    } catch (Throwable it) {
                        result = new kotlin.Result.Failure(it);
                    }
                    Throwable error = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
                    if (error != null) {
                        // Only a failure is reported from here; a successful play sends nothing
                        // from this branch.
                        p.reportError(id, "could not prepare: " + error.getMessage());
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast lets the caller rethrow any Throwable, checked ones included, without
     * wrapping it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
