/*
 * Runs one of several periodic checks on a MainActivity, chosen by mode, and re-posts itself on
 * the activity's main handler, so one initial post starts a repeating loop. Mode 0 refreshes
 * through Network2 hourly; mode 1 probes the WebView every 5 seconds and rebuilds it when script
 * callbacks stop; mode 2 only reschedules; mode 3 writes kiosk timestamp files and tracks focus
 * loss; other modes rebuild the WebView when its heartbeat stops. State passes through activity
 * fields such as lastActiveTime, backgroundSince, lastHeartbeatAt and lastRebuildAt.
 */
package apk.install

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock

import com.elnonor.player.MainActivity
import app.kiosk.support.KioskSupport

internal class WatchdogTask(private val activity: MainActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                try {
                    if (activity.bridge != null) {
                        // Errors are swallowed so the hourly re-post below still runs.
                        Network2.refresh(activity.applicationContext, BridgeActionHandler(activity, 3))
                    }
                } catch (_: Throwable) {
                }
                activity.mainHandler.postDelayed(this, 60 * 60 * 1000L)
            }

            1 -> {
                try {
                    if (MainActivity.resumed && activity.webView != null) {
                        val nowEb = SystemClock.elapsedRealtime()
                        // A lastActiveTime of 0 means no callback yet, so no rebuild before the
                        // page has answered once; e.g. last=20,000, now=40,000 gives 20,000 >
                        // 15,000 and rebuilds.
                        val lastEb = activity.lastActiveTime
                        // Rebuild when a JS callback was seen before but none came for over 15s;
                        // otherwise ping the page so the callback can update lastActiveTime.
                        if (lastEb > 0L && nowEb - lastEb > 15_000L) {
                            // Cleared before rebuilding so later ticks wait for a fresh callback
                            // instead of rebuilding every 5 seconds.
                            activity.lastActiveTime = 0L
                            MainActivity.rebuildWebView(activity, "render-frozen (api<Q, no JS callback in 15000ms)")
                        } else {
                            try { activity.webView?.evaluateJavascript("1", ScriptResultCallback(activity)) } catch (_: Throwable) {}
                        }
                    }
                } finally {
                    // Runs in finally so the 5-second loop continues even if the rebuild throws.
                    activity.mainHandler.postDelayed(this, 5000L)
                }
            }

            2 -> {
                // Mode 2 only keeps itself queued on the main handler every 6 hours.
                activity.mainHandler.postDelayed(this, 6 * 60 * 60 * 1000L)
            }

            3 -> {
                KioskSupport.writeTimestampFile(activity, "kiosk-alive", SystemClock.elapsedRealtime())
                if (MainActivity.resumed) {
                    KioskSupport.writeTimestampFile(activity, "kiosk-foreground", SystemClock.elapsedRealtime())

                    // Window-focus watchdog: remember since when the activity has been without focus.
                    val focused = activity.hasWindowFocus()
                    activity.hasWindowFocus = focused
                    val prevBgAt = activity.backgroundSince
                    val bgNow = SystemClock.elapsedRealtime()
                    // Focused resets to 0; while unfocused the first loss time is kept, e.g.
                    // unfocused first at 100,000 stays 100,000 on later ticks.
                    activity.backgroundSince = if (focused) 0L else (if (focused || prevBgAt != 0L) prevBgAt else bgNow)
                }
                activity.mainHandler.postDelayed(this, 30_000L)
            }

            else -> {
                try {
                    if (activity.webView != null) {
                        val resumed = MainActivity.resumed
                        // If the power service lookup fails the screen is treated as on.
                        val screenOn = try { val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager; pm.isInteractive } catch (_: Throwable) { true }
                        val nowEb = SystemClock.elapsedRealtime()
                        val lastHeartbeat = activity.lastHeartbeatAt
                        val lastRebuild = activity.lastRebuildAt
                        // Dead: visible, screen on, and no JS heartbeat for a minute, unless a
                        // rebuild already happened after the last heartbeat within that minute.
                        val dead = resumed && screenOn &&
                            lastHeartbeat > 0L && nowEb - lastHeartbeat >= 60_000L &&
                            !(lastRebuild >= lastHeartbeat && nowEb - lastRebuild < 60_000L)
                        // E.g. heartbeat 10,000, now 75,000 gives 65,000 ≥ 60,000, but a rebuild
                        // at 20,000 is 55,000 old, so not dead.
                        if (dead) {
                            // Moving the heartbeat to now gives the rebuilt page a full minute
                            // before it can be declared dead again.
                            activity.lastHeartbeatAt = SystemClock.elapsedRealtime()
                            MainActivity.rebuildWebView(activity, "render-dead (no JS heartbeat in 60000ms — black screen)")
                        }
                    }
                } finally {
                    activity.mainHandler.postDelayed(this, 15_000L)
                }
            }
        }
    }
}
