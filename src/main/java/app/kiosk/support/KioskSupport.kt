/*
 * Collects the static helpers of a kiosk signage player. Some talk to Android: they open a USB
 * CDC-ACM serial input and hand it to a reader thread, apply device-owner lock-task policies,
 * relaunch the kiosk activity or reboot the device, and copy a legacy identity snapshot into
 * preferences. Others are pure utilities: little-endian word packing and a Poly1305 MAC built on
 * it, GF(2^128) block doubling, URL origin checks, JSON quoting for HTML, luma statistics of a
 * downscaled frame and boot-report assembly. The serial fields in the companion are shared state,
 * and openInboundSerial closes any earlier connection before it publishes a new one. Many
 * Android-facing helpers swallow exceptions and return false, null or nothing instead of throwing.
 */
package app.kiosk.support

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import android.text.InputFilter
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.EdgeEffect
import android.widget.TextView
import com.elnonor.player.BrixDeviceAdmin
import com.elnonor.player.KioskRecoveryJobService
import com.elnonor.player.KioskWatchdogService
import com.elnonor.player.MainActivity
import com.elnonor.player.MediaProjectionCaptureService
import app.compat.DevicePolicyApi28
import app.compat.Feature
import app.compat.FeatureFlag
import app.compat.Features
import app.compat.NotificationApi26
import app.ops.AppOpsApi29
import app.tasks.EdgeEffectApi31
import app.tasks.LegacyEdgeEffect
import app.tasks.LocaleHelper
import app.tasks.TextViewApi28
import app.tasks.TextViewHelper
import app.text.TextMetricsParams
import apk.install.CallbackAdapter
import apk.install.CopyPlan
import apk.install.DecoderInfo
import apk.install.DiagnosticsSupplier
import apk.install.ImageStats
import apk.install.LanEndpoint
import apk.install.Network2
import apk.install.NotifyMode
import apk.install.PermissionState
import apk.install.Resolution
import apk.install.SerialSettings
import apk.install.ShotFrame
import apk.install.ShutdownNotifier
import apk.install.SortComparator
import apk.install.SystemUtils
import apk.install.TaskRunnable
import apk.install.ThreadComparator
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Static helpers of the kiosk player: inbound serial, device-owner policies, relaunch and
 * reboot, legacy identity capture, frame statistics and small text, crypto and WebView
 * utilities, plus three open members for subclasses to override.
 */
abstract class KioskSupport {
    /**
     * Hooks for subclasses to override. By default they do nothing, and filterInputs returns the
     * array it was given unchanged.
     */
    open fun setPrimary(enabled: Boolean) {}
    open fun setSecondary(enabled: Boolean) {}
    open fun filterInputs(defaults: Array<InputFilter>): Array<InputFilter> = defaults
    companion object {
        @JvmStatic
        fun readTimestampFile(context: Context, name: String): Long? {
            return try {
                val file = File(context.filesDir, name)
                if (file.exists()) {
                    val text = file.readText().trim()
                    text.toLongOrNull()
                } else null
            } catch (e: Throwable) {
                null
            }
        }

        /** The 7-byte CDC-ACM SET_LINE_CODING payload for [settings]. */
        @JvmStatic
        fun lineCodingBytes(settings: SerialSettings): ByteArray {
            // The baud rate is split into four bytes, lowest first. For example, 9600 (0x2580)
            // becomes 80 25 00 00.
            val dwDTERate: ByteArray = byteArrayOf(settings.baud.toByte(), (settings.baud shr 8).toByte(), (settings.baud shr 16).toByte(), (settings.baud shr 24).toByte())
            // Two or more stop bits map to 2, and anything else maps to 0 (one stop bit). The
            // value 1, for 1.5 stop bits, is never produced.
            val bCharFormat: Byte = (if (settings.stopBits >= 2) 2 else 0).toByte()
            // Parity codes follow the CDC line-coding table: none 0, odd 1, even 2, mark 3, space
            // 4. Any unrecognised text falls back to 0, so "foo" is sent as no parity.
            val bParityType: Byte = (when (settings.parity.lowercase()) {
                "e", "even" -> 2
                "o", "odd" -> 1
                "m", "mark" -> 3
                "s", "space" -> 4
                else -> 0
            }).toByte()
            // The field order is rate, stop bits, parity, data bits, and the total length of 7
            // must match the wLength passed to controlTransfer in openInboundSerial.
            return byteArrayOf(dwDTERate[0], dwDTERate[1], dwDTERate[2], dwDTERate[3], bCharFormat, bParityType, settings.dataBits.toByte())
        }

        @JvmStatic
        fun readUInt32(bytes: ByteArray, offset: Int): Long {
            // Each byte is masked with 0xFF to undo sign extension, so the byte 0x80 contributes
            // 128 and not -128.
            val b0: Int = bytes[offset].toInt() and 0xFF
            val b1: Int = bytes[offset + 1].toInt() and 0xFF
            val b2: Int = bytes[offset + 2].toInt() and 0xFF
            val b3: Int = bytes[offset + 3].toInt() and 0xFF
            // The Int result goes negative when the top byte is 0x80 or more, and the final Long
            // mask turns it back into the unsigned value. For example, FF FF FF FF gives -1 as an
            // Int and then 4294967295. The caller must ensure offset + 3 lies inside the array.
            return ((b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)).toLong() and 0xFFFFFFFFL)
        }

        @JvmStatic
        fun lumaOf(red: Int, green: Int, blue: Int): Double {
            // Uses Rec. 709 luma weights, which sum to 1. Inputs of 0..255 therefore give 0..255,
            // and pure white (255, 255, 255) gives 255.0.
            return 0.2126 * red + 0.7152 * green + 0.0722 * blue
        }

        @JvmStatic
        fun listCacheFiles(ctx: Context): List<File> {
            val list = try {
                ctx.cacheDir?.listFiles()
            } catch (e: Throwable) {
                null
            } ?: return emptyList()
            return list.filter { f ->
                val name = f.name.lowercase()
                !name.contains("webview") && !name.contains("chromium")
            }
        }

        @JvmStatic
        fun pullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // From API 31 the effect reports how much of the pull it consumed. On older releases
            // onPull has no return value, so the whole delta is reported as consumed.
            return if (Build.VERSION.SDK_INT >= 31) {
                EdgeEffectApi31.onPullDistance(effect, deltaDistance, displacement)
            } else {
                LegacyEdgeEffect.onPull(effect, deltaDistance, displacement)
                deltaDistance
            }
        }

        @JvmStatic
        fun openInboundSerial(ctx: Context, config: String?, callback: CallbackAdapter?): Boolean {
            // The flag is cleared and the connection field detached before the close. This leaves
            // no stale connection published if this call then fails.
            inboundActive = false
            val stale = activeConnection
            activeConnection = null
            if (stale != null) try {
                stale.close()
            } catch (e: Throwable) {
            }
            // A null config or invalid JSON both fall back to an empty object, so every setting
            // takes its default.
            val cfg = try {
                JSONObject(config ?: "{}")
            } catch (e: Throwable) {
                JSONObject()
            }
            // The clamps keep values in range. A baud of 50 becomes 300, dataBits 9 becomes 8,
            // stopBits 0 becomes 1, and blank parity text becomes "none". logInbound defaults to
            // false.
            val settings = SerialSettings(cfg.optInt("baud", 9600).coerceIn(300, 921600), cfg.optInt("dataBits", 8).coerceIn(5, 8), cfg.optInt("stopBits", 1).coerceIn(1, 2), cfg.optString("parity", "none").trim().lowercase().ifEmpty { "none" }, cfg.optBoolean("logInbound", false))
            // "usb" is the value of Context.USB_SERVICE.
            val mgr = ctx.applicationContext.getSystemService("usb") as? UsbManager ?: run {
                Log.w("BrixSerial", "no USB service on this device — inbound serial is unavailable")
                return false
            }
            val devices = try {
                mgr.deviceList.values.toList()
            } catch (e: Throwable) {
                emptyList()
            }
            if (devices.isEmpty()) {
                Log.w("BrixSerial", "no USB device attached — plug the serial adapter in")
                return false
            }
            // If every device is skipped, the loop ends and the method returns false at the
            // bottom.
            for (device in devices) {
                // No permission request is raised here. A device without permission is simply
                // skipped.
                if (!mgr.hasPermission(device)) {
                    Log.w("BrixSerial", "USB permission not granted for " + describeUsbDevice(device) + " — grant it at provisioning; the player deliberately does not raise a dialog on an unattended wall")
                    continue
                }
                // Interface class 10 is the USB CDC Data class, which carries the bulk data
                // endpoints.
                val iface = (0 until device.interfaceCount).asSequence().map { device.getInterface(it) }.firstOrNull { it.interfaceClass == 10 } ?: run {
                    Log.w("BrixSerial", describeUsbDevice(device) + " is not CDC-ACM — a vendor driver (FTDI/CP210x/CH340/PL2303) would be needed and this build carries none; see the SerialInbound class note")
                    continue
                }
                // openDevice may return null or throw. Either way, the method moves on to the next
                // device.
                val conn = runCatching { mgr.openDevice(device) }.getOrNull() ?: continue
                // Passing true forces the kernel driver off the interface. If the claim still
                // fails, the connection is closed before the next device is tried, so no handle
                // leaks.
                if (!conn.claimInterface(iface, true)) {
                    try {
                        conn.close()
                    } catch (e: Throwable) {
                    }
                    continue
                }
                // Takes the first bulk endpoint that points device-to-host. That is the only
                // endpoint the reader uses.
                val inEp = (0 until iface.endpointCount).asSequence().map { iface.getEndpoint(it) }.firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN }
                if (inEp == null) {
                    try {
                        conn.close()
                    } catch (e: Throwable) {
                    }
                    continue
                }
                try {
                    // Class 2 is the CDC Communications interface. SET_LINE_CODING is addressed to
                    // its id, or to interface 0 if the device exposes no such interface.
                    val ctrlIface = (0 until device.interfaceCount).asSequence().map { device.getInterface(it) }.firstOrNull { it.interfaceClass == 2 }
                    // bmRequestType 0x21 means host-to-device, class and interface, and bRequest
                    // 0x20 is SET_LINE_CODING. wValue is 0, the payload is the 7-byte line coding,
                    // and the timeout is 1000 ms.
                    val sent = conn.controlTransfer(33, 32, 0, ctrlIface?.id ?: 0, lineCodingBytes(settings), 7, 1000)
                    // A negative result is not fatal. The reader still starts, and the device
                    // keeps whatever rate it already had. Exceptions from this step are swallowed
                    // for the same reason.
                    if (sent < 0) Log.w("BrixSerial", describeUsbDevice(device) + " refused SET_LINE_CODING; reading at its own rate")
                } catch (e: Throwable) {
                }
                // Both fields are published before the thread starts.
                activeConnection = conn
                inboundActive = true
                // The thread is a daemon, so it does not keep the process alive by itself. It
                // receives the connection, endpoint, settings and callback directly rather than
                // through the companion fields.
                Thread(TaskRunnable(conn, inEp, settings, callback, 2), "brix-serial-in").apply {
                    isDaemon = true
                }.start()
                // The log line uses the usual shorthand, for example "9600 8N1" for 9600 baud, 8
                // data bits, no parity and 1 stop bit.
                Log.i("BrixSerial", "inbound serial open on " + describeUsbDevice(device) + " at " + settings.baud + " " + settings.dataBits + settings.parity.first().uppercase() + settings.stopBits)
                return true
            }
            return false
        }

        @JvmStatic
        fun buildCodecCapabilities(decoders: ArrayList<DecoderInfo>): JSONObject? {
            // An empty decoder list gives null rather than an object full of false and null
            // values.
            if (decoders.isEmpty()) return null
            // Only hardware decoders of each exact MIME type are considered, because filterByMime
            // drops software ones.
            val avc = filterByMime(decoders, "video/avc")
            val hevc = filterByMime(decoders, "video/hevc")
            return JSONObject().apply {
                put("avcInstances", maxInstances(avc))
                put("hevcInstances", maxInstances(hevc))
                // True if any hardware decoder of that type reports 4K support.
                put("avc4k", avc.any { it.supports4k })
                put("hevc4k", hevc.any { it.supports4k })
                // True when at least one hardware HEVC decoder exists.
                put("hevcHw", hevc.isNotEmpty())
            }
        }

        @JvmStatic
        fun filterByMime(decoders: ArrayList<DecoderInfo>, mime: String): ArrayList<DecoderInfo> {
            // The MIME match is exact and case-sensitive. The result is a new list, and the input
            // is not changed.
            return decoders.filterTo(ArrayList()) { it.mime == mime && !it.software }
        }

        @JvmStatic
        fun maxInstances(decoders: ArrayList<DecoderInfo>): Any {
            // Takes the largest reported instance count and ignores nulls. For example, [4, null,
            // 16] gives 16.
            val n = decoders.mapNotNull { it.maxInstances }.maxOrNull() ?: 0
            // With no counts at all, or a maximum of 0 or less, JSONObject.NULL is returned, so
            // the key is still written with a JSON null.
            return if (n > 0) n else JSONObject.NULL
        }

        @JvmStatic
        fun planCopy(width: Int, height: Int, resolutions: ArrayList<Resolution>): CopyPlan {
            // Modes with a non-positive width or height are dropped. The wanted size is clamped to
            // at least 1 in each dimension, so the pixel count is never 0.
            val modes = resolutions.filter { it.width > 0 && it.height > 0 }
            val wantPixels = width.toLong().coerceAtLeast(1) * height.toLong().coerceAtLeast(1)
            // A mode counts as large enough at 98% of the wanted pixel count or more. For
            // 1920x1080 (2073600 pixels) the threshold is 2032128, so a 1920x1080 mode qualifies
            // and 1280x720 does not.
            val rawExact = modes.any { (it.width.toLong() * it.height) >= wantPixels * 0.98 }
            // The second CopyPlan argument is true only when no mode reaches that threshold.
            return CopyPlan(modes.sortedWith(SortComparator(ThreadComparator(1))), !rawExact)
        }

        @JvmStatic
        fun postRestartNotification(context: Context, intent: Intent) {
            // Any failure while building or posting the notification is swallowed, so a relaunch
            // attempt never throws from here.
            try {
                // FLAG_IMMUTABLE is required for PendingIntents on recent targets.
                // FLAG_UPDATE_CURRENT makes a repeat call with request code 0 refresh the extras
                // of the existing intent.
                val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val nm = context.getSystemService("notification") as NotificationManager
                // Notification channels exist only from API 26, so the channel is created first on
                // those releases.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationApi26.ensureChannel()
                    nm.createNotificationChannel(NotificationApi26.buildChannel())
                }
                // Below API 26, PRIORITY_HIGH stands in for channel importance. In both cases a
                // full-screen intent marked high priority is attached, and the notification
                // auto-cancels when tapped.
                val b = (if (Build.VERSION.SDK_INT >= 26) NotificationApi26.buildBuilder(context) else Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)).setContentTitle("Brix signage").setContentText("Restarting player").setSmallIcon(android.R.drawable.presence_video_online).setFullScreenIntent(pi, true).setAutoCancel(true)
                // Because the id is fixed, a repeated post replaces the earlier notification
                // instead of stacking a new one.
                nm.notify(1002, b.build())
            } catch (e: Throwable) {
            }
        }

        @JvmStatic
        fun hasProjectMediaPermission(ctx: Context): Boolean {
            return try {
                val appOps = ctx.getSystemService("appops") as? AppOpsManager ?: return false
                // Below API 29 the op is checked by its string name. From 29 the check is
                // delegated to AppOpsApi29.
                val mode = if (Build.VERSION.SDK_INT >= 29) AppOpsApi29.checkProjectMedia(appOps, android.os.Process.myUid(), ctx.packageName) else appOps.checkOpNoThrow("android:project_media", android.os.Process.myUid(), ctx.packageName)
                // Only MODE_ALLOWED counts as granted. MODE_DEFAULT and any error both give false.
                mode == AppOpsManager.MODE_ALLOWED
            } catch (e: Throwable) {
                false
            }
        }

        @JvmStatic
        fun recoverPeer(port: Int, host: String, nonce: String, mac: String): Boolean {
            // The host is normalised once and reused in the Host header and in the log lines.
            val peerHost = host.trim().lowercase()
            if (peerHost.isEmpty() || !Network2.isPrivateHost(peerHost)) {
                Log.w("BrixLanPeer", "refusing peer recovery: $peerHost is not on the screen network")
                return false
            }
            val accepted = LanEndpoint.serverSocket
            // Ports below 1024 are refused, so 80 and 443 cannot be used. 65535 is the largest
            // accepted port.
            if (port < 1024 || port >= 65536) {
                Log.w("BrixLanPeer", "refusing peer recovery: port $port is out of range")
                return false
            }
            // A line break in the signature would end the header and inject others.
            if (nonce.isBlank() || mac.isBlank() || mac.trim().any { it == '\r' || it == '\n' }) {
                Log.w("BrixLanPeer", "refusing peer recovery: a nonce and a signature are both required")
                return false
            }
            // The name must resolve to a private address. A null result refuses the request.
            val addr = Network2.resolveAddress(peerHost) ?: run {
                Log.w("BrixLanPeer", "refusing peer recovery: $peerHost does not resolve to a private address")
                return false
            }
            // The body holds only the nonce. JSONObject escapes it, so quotes or line breaks in
            // the nonce cannot break the JSON.
            val body = JSONObject().put("nonce", nonce).toString().toByteArray(Charsets.UTF_8)
            val req = buildString {
                append("POST /recover HTTP/1.1\r\n")
                append("Host: ").append(peerHost).append(':').append(port).append("\r\n")
                append("Content-Type: application/json\r\n")
                // Content-Length is the byte count of the UTF-8 body, not its character count. The
                // two differ when the nonce has non-ASCII characters.
                append("Content-Length: ").append(body.size).append("\r\n")
                append("x-brix-signature: ").append(mac.trim()).append("\r\n")
                append("Connection: close\r\n\r\n")
            }
            return try {
                // use closes the socket on every path, including the early return when no status
                // line is read.
                Socket().use { sock ->
                    sock.connect(InetSocketAddress(addr, port), 4000)
                    sock.soTimeout = 6000
                    val out = sock.getOutputStream()
                    out.write(req.toByteArray(Charsets.US_ASCII))
                    out.write(body)
                    out.flush()
                    // Only the status line is read: a 2xx means the peer accepted the recovery.
                    val status = try {
                        val input = sock.getInputStream()
                        val line = StringBuilder()
                        var c: Int = 0
                        // Reads one byte at a time until a newline, end of stream, or 256
                        // characters. The trailing carriage return is removed by the trim on the
                        // next line.
                        while (line.length < 256 && input.read().also { c = it } != -1 && c != '\n'.code) line.append(c.toChar())
                        line.toString().trim().ifEmpty { null }
                    } catch (e: Throwable) {
                        null
                    }
                    // "HTTP/1.1 204 No Content" splits into words and gives 204. A first line that
                    // does not start with "HTTP/" gives null.
                    val code = status?.trim()?.split(' ')?.takeIf { it.size >= 2 && it[0].startsWith("HTTP/") }?.get(1)?.toIntOrNull(10)
                    if (code == null) {
                        Log.w("BrixLanPeer", "peer $peerHost:$port gave no usable status line")
                        return false
                    }
                    if (code !in 200..299) Log.w("BrixLanPeer", "peer $peerHost:$port refused recovery: HTTP $code")
                    code in 200..299
                }
            } catch (e: Throwable) {
                // Connection refused, a timeout or any other I/O error is logged and gives false.
                Log.w("BrixLanPeer", "peer $peerHost:$port unreachable: ${e.message}")
                false
            }
        }

        @JvmStatic
        fun scheduleRecoveryJob(ctx: Context) {
            try {
                // Without a JobScheduler, nothing is scheduled.
                val js = ctx.getSystemService("jobscheduler") as? JobScheduler ?: return
                // From API 24, an existing pending job is left alone rather than replaced. Below
                // 24 the job is scheduled again on each call, which replaces the earlier one with
                // the same id.
                if (Build.VERSION.SDK_INT >= 24 && SystemUtils.findPendingJob(js) != null) return
                // The 900000 ms period is 15 minutes, the shortest periodic interval JobScheduler
                // accepts. Because the job is persisted, it survives reboots.
                js.schedule(JobInfo.Builder(4711, ComponentName(ctx, KioskRecoveryJobService::class.java)).setPersisted(true).setPeriodic(900000L).build())
            } catch (e: Throwable) {
            }
        }

        @JvmStatic
        fun setFirstBaselineTo(view: TextView, height: Int) {
            if (height < 0) throw IllegalArgumentException()
            if (Build.VERSION.SDK_INT >= 28) {
                TextViewApi28.setFirstBaselineToTopHeight(view, height)
                return
            }
            val fm = view.paint.fontMetricsInt
            // fm.top and fm.ascent are negative, measured above the baseline. top is used when
            // font padding is included, ascent otherwise.
            val top = if (view.includeFontPadding) fm.top else fm.ascent
            // Top padding becomes height + top. For example, a height of 40 with an ascent of -30
            // gives a padding of 10. If height is no more than abs(top), the view is left as is,
            // so the padding never goes negative.
            if (height > Math.abs(top)) {
                view.setPadding(view.paddingLeft, height + top, view.paddingRight, view.paddingBottom)
            }
        }

        @JvmStatic
        fun setLastBaselineTo(view: TextView, height: Int) {
            if (height < 0) throw IllegalArgumentException()
            val fm = view.paint.fontMetricsInt
            // bottom and descent are positive, measured below the baseline.
            val bottom = if (view.includeFontPadding) fm.bottom else fm.descent
            if (height > Math.abs(bottom)) {
                // Bottom padding becomes height - bottom. For example, a height of 20 with a
                // descent of 8 gives 12.
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, height - bottom)
            }
        }

        @JvmStatic
        fun setLineSpacingTo(view: TextView, height: Int) {
            if (height < 0) throw IllegalArgumentException()
            // getFontMetricsInt(null) returns the font's default line spacing.
            val currentHeight = view.paint.getFontMetricsInt(null)
            if (height != currentHeight) {
                // The difference is added as extra spacing with a multiplier of 1. For example,
                // wanting 40 when the default is 33 adds 7. A smaller target gives a negative
                // extra spacing.
                view.setLineSpacing((height - currentHeight).toFloat(), 1f)
            }
        }

        @JvmStatic
        fun isKioskInBackground(context: Context): Boolean {
            if (runCatching { Network2.isCallActive(context) }.getOrDefault(false)) return false
            if (runCatching { Network2.isMaintenanceWindowLive(context) }.getOrDefault(false)) return false
            if (Network2.isUserSessionActive(context)) return false
            // A file that exists but cannot be parsed makes isHeartbeatStale false, and exists()
            // true, so such a file does not count as stale.
            val stale = isHeartbeatStale(context) || !try {
                File(context.filesDir, "kiosk-alive").exists()
            } catch (e: Throwable) {
                false
            }
            if (stale) {
                val interactive = try {
                    (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
                } catch (e: Throwable) {
                    // If the power state cannot be read, the screen is assumed to be on, which
                    // pushes the result towards true.
                    true
                }
                val foreground = try {
                    val procs = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
                    // A null process list gives true here, as does any failure, so in both cases
                    // the package is treated as listed.
                    procs?.any { it.processName == context.packageName } != false
                } catch (e: Throwable) {
                    true
                }
                // True when the screen is on or no process of this package is listed.
                return interactive || !foreground
            }
            return false
        }

        @JvmStatic
        fun captureLegacyIdentity(ctx: Context): String? {
            val prefs = ctx.getSharedPreferences("brix_zm_legacy", Context.MODE_PRIVATE)
            prefs.getString("snapshot", null)?.let { return it }
            val zm = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
            // Without a non-empty machine id, the result is null and nothing is stored. A later
            // call will therefore try again.
            val machineId = zm.getString("deezbox_machine_id", null)?.trim()
            val result = if (machineId.isNullOrEmpty()) null else JSONObject().apply {
                put("machineId", machineId)
                // The token and org key are added only when they are present and not blank.
                zm.getString("deezbox_token", null)?.takeIf(String::isNotBlank)?.let { put("token", it) }
                zm.getString("deezbox_orgunique", null)?.takeIf(String::isNotBlank)?.let { put("orgUnique", it) }
                // The metadata file lives under the app's data directory. Every top-level key
                // except "request" is copied, and an object left empty becomes null.
                val mmdFile = File(ctx.applicationInfo.dataDir, "files/media_info/mmdjson")
                val mmd = if (mmdFile.exists()) try {
                    JSONObject(mmdFile.readText()).let { all ->
                        JSONObject().also { out -> all.keys().forEach { k -> if (k != "request") all.opt(k)?.let { out.put(k, it) } } }
                    }.takeIf { it.length() > 0 }
                } catch (e: Throwable) {
                    // A parse failure is logged, and the code falls back to the agent database.
                    Log.w("BrixZmLegacy", "mmdjson read failed: ${e.javaClass.simpleName}: ${e.message}")
                    null
                } else null
                // The metadata file wins over the agent database. displaySource records which one
                // supplied "display", and both keys are absent when neither did.
                if (mmd != null) {
                    put("display", mmd)
                    put("displaySource", "mmdjson")
                } else {
                    val agentDb = File(ctx.applicationInfo.dataDir, "databases/agent.db")
                    readAgentDisplay(agentDb)?.let {
                        put("display", it)
                        put("displaySource", "agentdb")
                    }
                }
                Log.i("BrixZmLegacy", "captured legacy ZM identity (machineId=$machineId)")
            }
            if (result == null) return null
            // capturedAtMs is wall-clock time. apply() writes asynchronously, so the returned
            // string is available before the write reaches disk.
            prefs.edit().putString("snapshot", result.toString()).putLong("capturedAtMs", System.currentTimeMillis()).apply()
            return result.toString()
        }

        /** The first row of the legacy `display` table as a JSON object of its non-empty
         *  columns; null when the database is missing, empty or unreadable. */
        private fun readAgentDisplay(file: File): JSONObject? {
            // A missing file gives null without opening anything.
            if (!file.exists()) return null
            return try {
                // The database is opened read-only. use closes both the database and the cursor,
                // even when the query throws.
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.rawQuery("SELECT * FROM display LIMIT 1", null).use { cur ->
                        if (!cur.moveToFirst()) null else JSONObject().also { out ->
                            for (i in 0 until cur.columnCount) {
                                // Each column is read as a string. SQL NULL and empty strings are
                                // skipped, and a row left empty gives null.
                                val v = if (cur.isNull(i)) null else cur.getString(i)
                                if (!v.isNullOrEmpty()) out.put(cur.columnNames[i], v)
                            }
                        }.takeIf { it.length() > 0 }
                    }
                }
            } catch (e: Throwable) {
                // Any error, such as a missing table, is logged and gives null.
                Log.w("BrixZmLegacy", "agent.db read failed: ${e.javaClass.simpleName}: ${e.message}")
                null
            }
        }

        @JvmStatic
        fun writePrepairFile(context: Context, workspaceId: String?, token: String?) {
            try {
                val file = File(context.filesDir, "prepair.json")
                file.parentFile?.mkdirs()
                val o = JSONObject()
                if (workspaceId != null) o.put("workspaceId", workspaceId)
                if (token != null) o.put("token", token)
                file.writeText(o.toString())
            } catch (e: Throwable) {
            }
        }

        @JvmStatic
        fun isStale(now: Long, then: Long, maxAge: Long): Boolean {
            val age = now - then
            return age < 0L || age > maxAge
        }

        @JvmStatic
        fun writeTimestampFile(context: Context, name: String, value: Long) {
            val file = File(context.filesDir, name)
            val tmp = File(context.filesDir, "$name.tmp")
            try {
                tmp.writeText(value.toString())
                if (!tmp.renameTo(file)) {
                    file.writeText(value.toString())
                    tmp.delete()
                }
            } catch (e: Throwable) {
                try {
                    file.writeText(value.toString())
                } catch (e2: Throwable) {
                }
            }
        }

        @JvmStatic
        fun startWatchdog(ctx: Context) {
            try {
                val svc = Intent(ctx, KioskWatchdogService::class.java)
                if (Build.VERSION.SDK_INT >= 26) NotificationApi26.startForegroundService(ctx, svc) else ctx.startService(svc)
            } catch (e: Throwable) {
            }
        }

        @JvmStatic
        fun applyKioskPolicies(context: Context) {
            val dpm = context.getSystemService("device_policy") as? DevicePolicyManager ?: return
            if (!dpm.isDeviceOwnerApp(context.packageName)) return
            val admin = getAdminComponent(context)
            val pkg = context.packageName
            try {
                // Replaces the whole lock-task allowlist with this package alone.
                dpm.setLockTaskPackages(admin, arrayOf(pkg))
            } catch (e: Throwable) {
            }
            try {
                val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                // Makes MainActivity the persistent handler for the home intent, so pressing Home
                // returns to the kiosk.
                dpm.addPersistentPreferredActivity(admin, filter, ComponentName(context, MainActivity::class.java))
            } catch (e: Throwable) {
            }
            try {
                dpm.setKeyguardDisabled(admin, true)
            } catch (e: Throwable) {
            }
            try {
                dpm.setStatusBarDisabled(admin, true)
            } catch (e: Throwable) {
            }
            if (Build.VERSION.SDK_INT >= 28) try {
                DevicePolicyApi28.applyApi28Policy(dpm, admin)
            } catch (e: Throwable) {
            }
            try {
                dpm.setUninstallBlocked(admin, pkg, true)
            } catch (e: Throwable) {
            }
            try {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
            } catch (e: Throwable) {
            }
            try {
                // Runtime permission requests are then granted without any prompt.
                dpm.setPermissionPolicy(admin, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT)
            } catch (e: Throwable) {
            }
            Log.i("BrixDeviceAdmin", "owner kiosk policies applied")
        }

        @JvmStatic
        fun writeLe32(out: ByteArray, word: Long, offset: Int) {
            var value = word
            for (i in 0 until 4) {
                out[offset + i] = (value and 0xFF).toByte()
                value = value shr 8
            }
        }

        @JvmStatic
        fun rebootDevice(ctx: Context, apiBase: String): Boolean {
            try {
                val worker = ShutdownNotifier(ctx.applicationContext, apiBase, "reboot")
                val t = thread(isDaemon = true, block = worker)
                try {
                    t.join(4000L)
                } catch (e: InterruptedException) {
                }
            } catch (e: Throwable) {
            }
            val rma = runCatching { false }.getOrDefault(false)
            if (rma) {
                Log.i("BrixReboot", "reboot via RMA")
                return true
            }
            // On API 24 and later, a device owner can reboot through DevicePolicyManager.
            val dpmOk = if (Build.VERSION.SDK_INT >= 24) {
                runCatching {
                    val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                    if (dpm != null && dpm.isDeviceOwnerApp(ctx.packageName)) {
                        dpm.reboot(getAdminComponent(ctx))
                        true
                    } else {
                        false
                    }
                }.getOrDefault(false)
            } else {
                false
            }
            if (dpmOk) {
                Log.i("BrixReboot", "reboot via device-owner DPM")
                return true
            }
            try {
                (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).reboot(null)
                Log.i("BrixReboot", "reboot via PowerManager")
                return true
            } catch (e: Throwable) {
            }
            try {
                // The broadcast is sent, but its effect cannot be observed, so the method still
                // reports false.
                ctx.sendBroadcast(Intent("android.intent.action.REBOOT"))
            } catch (e: Throwable) {
            }
            Log.w("BrixReboot", "no privileged reboot path available on this device")
            return false
        }

        @JvmStatic
        fun relaunchKiosk(ctx: Context) {
            if (runCatching { Network2.isMaintenanceWindowLive(ctx) }.getOrDefault(false)) {
                Log.i("BrixRelaunch", "maintenance window is live — not relaunching the kiosk")
                return
            }
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
            // brings an existing MainActivity to the front instead of stacking a new one.
            val launch = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // From API 29, a background activity start needs overlay permission or device-owner
            // status. Earlier releases always allow it.
            val bal = if (Build.VERSION.SDK_INT >= 29) {
                runCatching { Settings.canDrawOverlays(ctx) }.getOrDefault(false) || runCatching {
                    (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).isDeviceOwnerApp(ctx.packageName)
                }.getOrDefault(false)
            } else {
                true
            }
            // Below API 34 a full-screen intent is always permitted. From 34 it depends on
            // canUseFullScreenIntent.
            val fsi = if (Build.VERSION.SDK_INT < 34) true else runCatching { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent() }.getOrDefault(false)
            when (if (bal) NotifyMode.DIRECT else if (fsi) NotifyMode.FULL_SCREEN_INTENT else NotifyMode.NONE) {
                NotifyMode.DIRECT -> {
                    // If the direct start throws, control falls through to the notification path
                    // below.
                    try {
                        ctx.startActivity(launch)
                        return
                    } catch (e: Throwable) {
                    }
                    postRestartNotification(ctx, launch)
                }
                NotifyMode.FULL_SCREEN_INTENT -> {
                    postRestartNotification(ctx, launch)
                    return
                }
                NotifyMode.NONE -> {
                    Log.w("BrixRelaunch", "no relaunch path: background-activity-launch is blocked and full-screen intent is not permitted. Grant SYSTEM_ALERT_WINDOW (appops) or enrol as device owner; the kiosk cannot reclaim the screen on this device.")
                    return
                }
            }
        }

        @JvmStatic
        fun getAutoShowCount(ctx: Context): Int {
            return runCatching { ctx.getSharedPreferences("brix-relaunch-permission", Context.MODE_PRIVATE).getInt("autoShows", 0) }.getOrDefault(0)
        }

        @JvmStatic
        fun imageStatsJson(stats: ImageStats): String {
            return "{\"lumaMean\":${stats.lumaMean},\"lumaVariance\":${stats.lumaVariance},\"edgeDensity\":${stats.edgeDensity}}"
        }

        @JvmStatic
        fun buildBootReport(lines: List<String>, nowMs: Long, monoMs: Long, uptimeSec: Int, appUptimeSec: Int?, rebootCount: Int, playerVersion: String): JSONObject {
            val entries = JSONArray().apply { lines.forEach { runCatching { put(JSONObject(it)) } } }
            // Collects the "t" fields that are 0 or more. The first one becomes the session start
            // and is reported as firstFailAt, with "m" set to 0.
            val times = lines.mapNotNull { runCatching { JSONObject(it).optLong("t", -1) }.getOrNull()?.takeIf { t -> t >= 0 } }
            val sessionStart = times.firstOrNull()
            // The first 32 hex characters (128 bits) of a SHA-256 digest of the lines joined with
            // newlines. The same lines always give the same clientId.
            val fp = MessageDigest.getInstance("SHA-256").digest(lines.joinToString("\n").toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }.take(32)
            return JSONObject().apply {
                put("clientId", "anoj.$fp")
                put("trigger", "boot")
                put("lastOkAt", JSONObject.NULL)
                put("firstFailAt", sessionStart?.let { JSONObject().put("t", it).put("m", 0) } ?: JSONObject.NULL)
                put("reconnectAt", JSONObject().put("t", nowMs).put("m", monoMs))
                put("bootSessionId", "")
                put("playerVersion", playerVersion)
                put("platform", "android")
                put("identity", JSONObject().apply {
                    put("uptimeSec", uptimeSec)
                    put("uptimeKind", "os")
                    put("appUptimeSec", appUptimeSec ?: JSONObject.NULL)
                    put("rebootCount", rebootCount)
                })
                put("identityAtLastOk", JSONObject.NULL)
                put("connection", JSONObject.NULL)
                put("entries", entries)
                put("deviceNowMs", nowMs)
            }
        }

        /** Wipes the app's local state: the WebView directories, the cache and files dirs,
         *  the legacy agent database with its journals, and the player's shared preferences. */
        @JvmStatic
        fun clearWebViewData(ctx: Context) {
            // Each step below has its own try, so one failure does not stop the later deletions.
            val appDataDir = try {
                File(ctx.applicationInfo.dataDir)
            } catch (t: Throwable) {
                null
            }
            // The first candidate is null when the data directory cannot be read, and the loop
            // skips it.
            val candidates = listOf(appDataDir?.let { File(it, "app_webview") }, File(ctx.cacheDir, "WebView"), File(ctx.cacheDir, "org.chromium.android_webview"))
            for (dir: File? in candidates) {
                if (dir == null) continue
                try {
                    dir.deleteRecursively()
                } catch (t: Throwable) {
                }
            }
            try {
                ctx.cacheDir?.deleteRecursively()
            } catch (t: Throwable) {
            }
            try {
                // Clearing filesDir also removes the heartbeat, the timestamp files and the
                // pre-pair file written by other helpers here.
                ctx.filesDir?.let { dir ->
                    runCatching { dir.deleteRecursively() }
                }
            } catch (t: Throwable) {
            }
            try {
                val db = File(ctx.applicationInfo.dataDir, "databases/agent.db")
                db.delete()
                // The SQLite journal and WAL side files are removed too, so no leftover side file
                // remains next to a later database.
                listOf("-journal", "-wal", "-shm").forEach { suffix ->
                    File(db.path + suffix).delete()
                }
            } catch (t: Throwable) {
            }
            val sharedPrefNames = listOf("brix.secure", "brix.bundles", "brix.apk", "brix_boot", "config", "brix_zm_legacy", "brix_update_check", "brix_update_window")
            for (name in sharedPrefNames) {
                if (Build.VERSION.SDK_INT >= 24) {
                    try {
                        // From API 24 the platform deletes the preferences. The XML file is then
                        // removed directly in every case.
                        SystemUtils.deletePrefs(ctx, name)
                    } catch (t: Throwable) {
                    }
                }
                try {
                    File(File(ctx.applicationInfo.dataDir, "shared_prefs"), "$name.xml").delete()
                } catch (t: Throwable) {
                }
            }
        }

        @JvmStatic
        fun getScreenCapture(ctx: Context): ShotFrame? {
            val state = Network2.state
            if (Network2.projectionData == null) return null
            synchronized(MediaProjectionCaptureService.lock) {
                val appCtx = ctx.applicationContext
                Network2.onProjectionStop = DiagnosticsSupplier(appCtx, 4)
                if (Build.VERSION.SDK_INT >= 29 && !state.isCaptureReady()) {
                    val gate = CountDownLatch(1)
                    MediaProjectionCaptureService.startLatch = gate
                    try {
                        NotificationApi26.startForegroundService(appCtx, Intent(appCtx, MediaProjectionCaptureService::class.java))
                        if (!gate.await(1500L, TimeUnit.MILLISECONDS)) Log.w("BrixCapture", "FGS did not signal foreground within 1500ms")
                    } catch (e: Throwable) {
                        Log.w("BrixCapture", "startForegroundService failed", e)
                    } finally {
                        // The latch is cleared in finally, so a late signal from the service never
                        // reaches a stale latch.
                        MediaProjectionCaptureService.startLatch = null
                    }
                }
                return Network2.state.capture(appCtx)
            }
        }

        @JvmStatic
        fun newProxy(iface: Class<*>, handler: InvocationHandler?): Any? {
            if (handler == null) return null
            return iface.cast(Proxy.newProxyInstance(KioskSupport::class.java.classLoader, arrayOf(iface), handler))
        }

        @JvmStatic
        fun getAdminComponent(context: Context): ComponentName {
            return ComponentName(context, BrixDeviceAdmin::class.java)
        }

        @JvmStatic
        fun poly1305Mac(key: ByteArray, message: ByteArray): ByteArray {
            if (key.size != 32) throw IllegalArgumentException("The key length in bytes must be 32.")
            // Limbs are read with overlapping 4-byte loads at offsets 0, 3, 6, 9 and 12, shifted
            // by 0, 2, 4, 6 and 8 bits. That gives bit positions 0, 26, 52, 78 and 104. The masks
            // also apply the standard clamping of r.
            val clamped = longArrayOf(readUInt32(key, 0) and 0x3FFFFFF, (readUInt32(key, 3) shr 2) and 0x3FFFF03, (readUInt32(key, 6) shr 4) and 0x3FFC0FF, (readUInt32(key, 9) shr 6) and 0x3F03FFF, (readUInt32(key, 12) shr 8) and 0xFFFFF)
            val r = LongArray(5) { clamped[it] }
            // Because 2^130 is congruent to 5 mod p, the part of a product that would pass limb 4
            // wraps around multiplied by 5. These premultiplied values are used for that wrap.
            val rr = longArrayOf(r[0], r[1] * 5, r[2] * 5, r[3] * 5, r[4] * 5)
            val h = LongArray(5)
            var offset = 0
            while (offset < message.size) {
                val take = minOf(16, message.size - offset)
                val block = ByteArray(17)
                System.arraycopy(message, offset, block, 0, take)
                block[take] = 1
                if (take != 16) block.fill(0, take + 1, 17)
                h[0] += readUInt32(block, 0) and 0x3FFFFFF
                h[1] += (readUInt32(block, 3) shr 2) and 0x3FFFFFF
                h[2] += (readUInt32(block, 6) shr 4) and 0x3FFFFFF
                h[3] += (readUInt32(block, 9) shr 6) and 0x3FFFFFF
                h[4] += ((readUInt32(block, 12) shr 8) and 0x3FFFFFF) or (block[16].toLong() shl 24)
                // Schoolbook multiplication of h by r mod p. Each term is below about 2^58, so the
                // sums fit in a Long.
                val d0 = h[0] * r[0] + h[1] * rr[4] + h[2] * rr[3] + h[3] * rr[2] + h[4] * rr[1]
                var d1 = h[0] * r[1] + h[1] * r[0] + h[2] * rr[4] + h[3] * rr[3] + h[4] * rr[2]
                var d2 = h[0] * r[2] + h[1] * r[1] + h[2] * r[0] + h[3] * rr[4] + h[4] * rr[3]
                var d3 = h[0] * r[3] + h[1] * r[2] + h[2] * r[1] + h[3] * r[0] + h[4] * rr[4]
                var d4 = h[0] * r[4] + h[1] * r[3] + h[2] * r[2] + h[3] * r[1] + h[4] * r[0]
                // Carries ripple up through the limbs. The overflow of the top limb is folded back
                // into limb 0, multiplied by 5.
                h[0] = d0 and 0x3FFFFFF
                d1 += d0 shr 26
                h[1] = d1 and 0x3FFFFFF
                d2 += d1 shr 26
                h[2] = d2 and 0x3FFFFFF
                d3 += d2 shr 26
                h[3] = d3 and 0x3FFFFFF
                d4 += d3 shr 26
                h[4] = d4 and 0x3FFFFFF
                h[0] += (d4 shr 26) * 5
                h[1] += h[0] shr 26
                h[0] = h[0] and 0x3FFFFFF
                offset += 16
            }
            // Final full carry pass, so every limb fits in 26 bits before comparing with p.
            h[2] += h[1] shr 26
            h[1] = h[1] and 0x3FFFFFF
            h[3] += h[2] shr 26
            h[2] = h[2] and 0x3FFFFFF
            h[4] += h[3] shr 26
            h[3] = h[3] and 0x3FFFFFF
            h[0] += (h[4] shr 26) * 5
            h[4] = h[4] and 0x3FFFFFF
            h[1] += h[0] shr 26
            h[0] = h[0] and 0x3FFFFFF
            // Constant-time choice between h and h - p, without branching
            val g0 = h[0] + 5
            val c0 = g0 shr 26
            val g1 = h[1] + c0
            val c1 = g1 shr 26
            val g2 = h[2] + c1
            val c2 = g2 shr 26
            val g3 = h[3] + c2
            val c3 = g3 shr 26
            val g4 = h[4] + c3 - (1L shl 26)
            val keepMask = g4 shr 63
            val selectMask = keepMask.inv()
            val h0 = (h[0] and keepMask) or ((g0 and 0x3FFFFFF) and selectMask)
            val h1 = (h[1] and keepMask) or ((g1 and 0x3FFFFFF) and selectMask)
            val h2 = (h[2] and keepMask) or ((g2 and 0x3FFFFFF) and selectMask)
            val h3 = (h[3] and keepMask) or ((g3 and 0x3FFFFFF) and selectMask)
            val h4 = (h[4] and keepMask) or (g4 and selectMask)
            // Repacks the 130 bits into four 32-bit words. The top two bits are dropped, which
            // reduces the value mod 2^128.
            var f0 = (h0 or (h1 shl 26)) and 0xFFFFFFFFL
            var f1 = ((h1 shr 6) or (h2 shl 20)) and 0xFFFFFFFFL
            var f2 = ((h2 shr 12) or (h3 shl 14)) and 0xFFFFFFFFL
            var f3 = ((h3 shr 18) or (h4 shl 8)) and 0xFFFFFFFFL
            // Adds s word by word and carries upward. The carry out of the last word is discarded,
            // as the MAC is taken mod 2^128.
            f0 += readUInt32(key, 16)
            f1 += readUInt32(key, 20) + (f0 shr 32)
            f2 += readUInt32(key, 24) + (f1 shr 32)
            f3 += readUInt32(key, 28) + (f2 shr 32)
            val mac = ByteArray(16)
            // Writes the tag lowest word first, each word in little-endian order.
            writeLe32(mac, f0 and 0xFFFFFFFFL, 0)
            writeLe32(mac, f1 and 0xFFFFFFFFL, 4)
            writeLe32(mac, f2 and 0xFFFFFFFFL, 8)
            writeLe32(mac, f3 and 0xFFFFFFFFL, 12)
            return mac
        }

        @JvmStatic
        fun overlayPermissionState(ctx: Context): PermissionState {
            // Below 29 a background activity launch needs no permission at all.
            if (Build.VERSION.SDK_INT < 29) return PermissionState.NOT_NEEDED
            // A device owner needs no overlay permission either.
            val enrolled = runCatching {
                isDeviceOwner(ctx)
            }.getOrDefault(false)
            if (enrolled) return PermissionState.NOT_NEEDED
            // On API 29 and later, for a non-owner, any failure checking overlay permission is
            // reported as MISSING.
            val granted = runCatching { Settings.canDrawOverlays(ctx) }.getOrDefault(false)
            return if (granted) PermissionState.GRANTED else PermissionState.MISSING
        }

        @JvmStatic
        fun doubleBlock(block: ByteArray): ByteArray {
            if (block.size != 16) throw IllegalArgumentException("value must be a block.")
            val r = ByteArray(16)
            for (i in 0 until 16) {
                r[i] = ((block[i].toInt() shl 1) and 0xFE).toByte()
                if (i < 15) r[i] = (r[i].toInt() or ((block[i + 1].toInt() shr 7) and 1)).toByte()
            }
            r[15] = (r[15].toInt() xor (((block[0].toInt() shr 7) and 1) * 0x87)).toByte()
            return r
        }

        @JvmStatic
        fun effectivePort(uri: Uri): Int {
            if (uri.port >= 0) return uri.port
            return when (uri.scheme?.lowercase()) {
                "https" -> 443
                "http" -> 80
                else -> -1
            }
        }

        @JvmStatic
        fun describeUsbDevice(device: UsbDevice): String {
            // Ids are zero-padded lowercase hex, and the product name is appended only when known.
            // For example: "USB 1a2b:000c (Adapter)".
            return "USB %04x:%04x".format(device.vendorId, device.productId) + (device.productName?.let { " ($it)" } ?: "")
        }

        @JvmStatic
        fun buildLogEntry(wallMs: Long, monoMs: Long, lvl: String, tag: String, msg: String, data: JSONObject?): String {
            val entry = JSONObject()
            entry.put("t", wallMs)
            entry.put("m", monoMs)
            entry.put("lvl", lvl)
            entry.put("tag", tag.take(16))
            entry.put("msg", msg.take(200))
            if (data != null) entry.put("data", data)
            entry.put("src", "shell")
            return entry.toString()
        }

        @JvmStatic
        fun loadWebViewProviderFactory(): InvocationHandler {
            val bootClassLoader = if (Build.VERSION.SDK_INT >= 28) {
                WebView.getWebViewClassLoader()
            } else {
                try {
                    val getFactoryMethod = WebView::class.java.getDeclaredMethod("getFactory")
                    getFactoryMethod.isAccessible = true
                    getFactoryMethod.invoke(null).javaClass.classLoader
                } catch (e: ReflectiveOperationException) {
                    throw RuntimeException(e)
                }
            }
            // The glue class is loaded without running its static initialiser, then its static
            // factory method is called. Lookup and invocation errors are not caught here.
            return Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, bootClassLoader).getDeclaredMethod("createWebViewProviderFactory").invoke(null) as InvocationHandler
        }

        @JvmStatic
        fun computeFrameStats(bitmap: Bitmap): ImageStats? {
            if (bitmap.width <= 0 || bitmap.height <= 0) return null
            val w = minOf(96, bitmap.width)
            val h = minOf(54, bitmap.height)
            val working = runCatching { if (bitmap.width == w && bitmap.height == h) bitmap else Bitmap.createScaledBitmap(bitmap, w, h, true) }.getOrElse { return null }
            return try {
                val px = IntArray(w * h)
                working.getPixels(px, 0, w, 0, 0, w, h)
                if (w <= 0 || h <= 0 || px.isEmpty()) return null
                var sum = 0.0
                var sq = 0.0
                var edges = 0
                var count = 0
                // For every pixel, the loop adds its luma to the sum and to the sum of squares. A
                // pixel counts as an edge when its right or lower neighbour differs in luma by 18
                // or more.
                val n = w * h
                for (i in 0 until n) {
                    if (i >= px.size) break
                    val pixel = px[i]
                    val l = KioskSupport.lumaOf(pixel ushr 16 and 0xFF, pixel ushr 8 and 0xFF, pixel and 0xFF)
                    sum += l
                    sq += l * l
                    count++
                    val rightEdge = (i + 1) % w != 0 && kotlin.math.abs(l - KioskSupport.lumaOf(px[i + 1] ushr 16 and 0xFF, px[i + 1] ushr 8 and 0xFF, px[i + 1] and 0xFF)) >= 18
                    val bottomEdge = (i + w) < px.size && kotlin.math.abs(l - KioskSupport.lumaOf(px[i + w] ushr 16 and 0xFF, px[i + w] ushr 8 and 0xFF, px[i + w] and 0xFF)) >= 18
                    if (rightEdge || bottomEdge) edges++
                }
                if (count == 0) {
                    null
                } else {
                    val mean = sum / count
                    // The variance is E[l²] - mean². A small negative value from rounding is
                    // clamped to 0. Edge density is the share of pixels marked as edges.
                    ImageStats(mean, (sq / count - mean * mean).let { if (it < 0.0) 0.0 else it }, edges.toDouble() / count)
                }
            } catch (e: Throwable) {
                null
            } finally {
                // Only the scaled copy is recycled. The caller's bitmap is never touched.
                if (working !== bitmap) runCatching { working.recycle() }
            }
        }

        @JvmStatic
        fun edgeDistance(effect: EdgeEffect): Float {
            // From API 31 the effect reports its current stretch distance. On older releases the
            // distance is always 0.
            return if (Build.VERSION.SDK_INT >= 31) {
                EdgeEffectApi31.getDistance(effect)
            } else {
                0f
            }
        }

        @JvmStatic
        fun getTextDirectionParams(view: TextView): TextMetricsParams {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 28) {
                return TextMetricsParams(TextViewApi28.getTextMetricsParams(view))
            }
            val paint = TextPaint(view.paint)
            var textDir: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = TextViewHelper.breakStrategy(view)
            val hyphenationFreq = TextViewHelper.hyphenationFrequency(view)
            // A password field always lays out left to right.
            textDir = if (view.transformationMethod is PasswordTransformationMethod) {
                TextDirectionHeuristics.LTR
            } else if (sdk >= 28 && (view.inputType and 0xF) == 3) {
                // Phone input follows the direction of the locale's digits.
                val directionality = Character.getDirectionality(TextViewApi28.getDigitStrings(LocaleHelper.decimalFormatSymbols(view.textLocale))[0].codePointAt(0))
                if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                    TextDirectionHeuristics.RTL
                } else {
                    TextDirectionHeuristics.LTR
                }
            } else {
                val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
                // Explicit text directions map one-to-one. Inherit and any other value fall back
                // to first-strong, defaulting to the view's layout direction.
                when (view.textDirection) {
                    View.TEXT_DIRECTION_ANY_RTL -> TextDirectionHeuristics.ANYRTL_LTR
                    View.TEXT_DIRECTION_LTR -> TextDirectionHeuristics.LTR
                    View.TEXT_DIRECTION_RTL -> TextDirectionHeuristics.RTL
                    View.TEXT_DIRECTION_LOCALE -> TextDirectionHeuristics.LOCALE
                    View.TEXT_DIRECTION_FIRST_STRONG_LTR -> TextDirectionHeuristics.FIRSTSTRONG_LTR
                    View.TEXT_DIRECTION_FIRST_STRONG_RTL -> TextDirectionHeuristics.FIRSTSTRONG_RTL
                    else -> if (isRtl) TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR
                }
            }
            return TextMetricsParams(paint, textDir, breakStrategy, hyphenationFreq)
        }

        @JvmStatic
        fun isDeviceOwner(context: Context): Boolean {
            // A missing service or any exception gives false.
            return try {
                val dpm = context.getSystemService("device_policy") as? DevicePolicyManager
                dpm != null && dpm.isDeviceOwnerApp(context.packageName)
            } catch (e: Throwable) {
                false
            }
        }

        @JvmStatic
        fun isFeatureEnabled(feature: String): Boolean {
            val pkg = Features.defaultInstance
            val all: Collection<Feature> = Collections.unmodifiableSet(FeatureFlag.all)
            val matched = HashSet<Feature>()
            for (f in all) {
                if ((f as FeatureFlag).name == feature) {
                    matched.add(f)
                }
            }
            if (matched.isEmpty()) {
                throw RuntimeException("Unknown feature $feature")
            }
            for (f in matched) {
                val flag = f as FeatureFlag
                if (flag.isEnabledByPolicy() || flag.isEnabledByDefault()) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun isValidPptId(id: String?): Boolean {
            // A null id becomes empty and fails the length check. Surrounding whitespace is
            // trimmed first, so " ppt_abc12345 " passes.
            val trimmed = id?.trim() ?: ""
            // Accepts only ppt_-prefixed ids of 12 to 128 characters from [A-Za-z0-9_].
            if (trimmed.length !in 12..128) return false
            if (!trimmed.startsWith("ppt_")) return false
            return trimmed.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' }
        }

        @JvmStatic
        fun isAllowedUrl(apiBase: String, url: String?): Boolean {
            if (isSameOrigin(apiBase, url)) return true
            val uri = Uri.parse(url)
            val host = uri.host ?: return false
            val origin = Uri.parse("${uri.scheme?.lowercase()}://${host.lowercase()}")
            // A default port written out is the same origin as none.
            val port = if (effectivePort(uri) == effectivePort(origin)) "" else ":" + uri.port
            return "$origin$port" in apk.install.OriginAllowlist.allowedOrigins
        }

        @JvmStatic
        fun isSameOrigin(apiBase: String, url: String?): Boolean {
            if (url == null) return false
            val apiUri = Uri.parse(apiBase)
            val targetUri = Uri.parse(url)
            val apiHost = apiUri.host ?: return false
            val targetHost = targetUri.host ?: return false
            if (!targetUri.scheme.equals(apiUri.scheme, ignoreCase = true)) return false
            if (!targetHost.equals(apiHost, ignoreCase = true)) return false
            return effectivePort(apiUri) == effectivePort(targetUri)
        }

        @JvmStatic
        fun isRelaunchSkipped(ctx: Context): Boolean {
            // A missing preference, or any failure, counts as not skipped.
            return runCatching { ctx.getSharedPreferences("brix-relaunch-permission", Context.MODE_PRIVATE).getBoolean("skipped", false) }.getOrDefault(false)
        }

        @JvmStatic
        fun isHeartbeatStale(context: Context): Boolean {
            val value = readTimestampFile(context, "kiosk-alive") ?: return false
            return isStale(SystemClock.elapsedRealtime(), value, 90000L)
        }

        @JvmStatic
        fun hasMediaProjectionService(ctx: Context): Boolean {
            return try {
                ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) is MediaProjectionManager
            } catch (e: Throwable) {
                false
            }
        }

        /** Quotes [s] as a JSON string that is also safe to embed in HTML script. */
        @JvmStatic
        fun toJsonString(s: String): String {
            val out = StringBuilder(s.length + 2)
            out.append('"')
            for (i in 0 until s.length) {
                val ch = s[i]
                when {
                    ch == '\\' -> out.append("\\\\")
                    ch == '"' -> out.append("\\\"")
                    ch == '<' || ch == '>' || ch == '&' || ch < 0x20.toChar() || ch == 0x7F.toChar() || ch == 0x2028.toChar() || ch == 0x2029.toChar() -> out.append("\\u%04x".format(ch.code))
                    else -> out.append(ch)
                }
            }
            out.append('"')
            return out.toString()
        }

        @JvmField
        var lastTimestamp: Long = 0L
        /** Connection of the running inbound serial reader; closed when serial is reopened. */
        @Volatile
        @JvmField
        var activeConnection: UsbDeviceConnection? = null
        /** Whether an inbound serial reader was started. */
        @Volatile
        @JvmField
        var inboundActive = false

        @JvmField
        var webViewFactoryMethod: Method? = null
    }
}
