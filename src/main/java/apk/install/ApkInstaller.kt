/*
 * Downloads a player APK from a URL, checks it against an expected SHA-256 and against the
 * installed app's signing certificates, and hands it to the system PackageInstaller as a
 * self-update. installApkAsync is the entry point. It rejects malformed, blocked or
 * already-pending digests, takes the installInFlight guard, and then runs download, digest check,
 * signer check and commit on a single background thread. State that must survive restarts lives in
 * the "brix.apk" SharedPreferences: a bounded set of blocked digests, a pending-commit marker with
 * its timestamp, and a count of consecutive transfer failures that drives an escalating backoff.
 * commitApkInstall registers one shared status receiver before committing, and
 * unregisterStatusReceiver removes it only while no install is in flight.
 */
package apk.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object ApkInstaller {
    /**
     * 24 hours in milliseconds (86,400,000). A pending marker at least this old no longer
     * suppresses a new install of the same digest.
     */
    private const val PENDING_COMMIT_MAX_AGE_MS = 24L * 60L * 60L * 1000L
    /**
     * 200 MiB (209,715,200 bytes). Both the declared Content-Length and the bytes actually read
     * are checked against it.
     */
    private const val MAX_APK_BYTES = 200L * 1024L * 1024L
    private const val KEY_FAILED_SHAS = "failedShas"
    private const val KEY_PENDING_SHA = "pendingSha"
    private const val KEY_PENDING_AT = "pendingAt"
    private const val KEY_XFER_FAILS = "xferFails"
    private const val KEY_XFER_FAIL_AT = "xferFailAt"
    /**
     * Exactly 64 hex digits of either case, which is the length of a hex-encoded SHA-256. Callers
     * trim the input before matching.
     */
    private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
    /**
     * Hold-off after the 1st, 2nd, 3rd and 4th-or-later consecutive transfer failure: 15 min, 1 h,
     * 6 h and 24 h. The stored failure count is capped at the array size, so the last entry
     * repeats.
     */
    private val RETRY_BACKOFF_MS = longArrayOf(
        15L * 60_000L,
        60L * 60_000L,
        6L * 60L * 60_000L,
        24L * 60L * 60_000L,
    )
    /**
     * Set by registerStatusReceiver and cleared by unregisterStatusReceiver, both under lock, so
     * at most one receiver is registered at a time.
     */
    @Volatile
    private var statusReceiver: SystemReceiver? = null
    /**
     * One worker thread, so queued install tasks run strictly one after another.
     */
    private val installExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(BrixThreadFactory(0))
    /**
     * installApkAsync sets this with compareAndSet before dispatch, and the task clears it when it
     * ends. unregisterStatusReceiver also reads it. It is cleared once commit returns, which is
     * before the system reports the install outcome.
     */
    @JvmField val installInFlight = AtomicBoolean(false)
    private val lock = Any()
    // Replaceable seams: the HTTPS requirement, the clock and the installed
    // shell's signing-certificate digests (SHA-256 per certificate; an empty
    // set means the signers could not be determined).
    internal var httpsRequired: Boolean = true
    /**
     * Used for the pending-commit age and for the transfer backoff. Both treat a stored timestamp
     * in the future (a negative age) as not active.
     */
    internal val clock: () -> Long = System::currentTimeMillis
    /**
     * Reads this app's own package with the API 28+ signing-certificate flag or the older
     * signatures flag, then hashes each certificate through signerSha256Set. Any failure yields
     * the empty set, which makes installApkAsync skip the signer comparison.
     */
    @JvmField val installedSigners: (Context) -> Set<String> = { ctx ->
        try {
            val info: PackageInfo = if (Build.VERSION.SDK_INT >= 28)
                ctx.packageManager.getPackageInfo(
                    ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES,
                )
            else
                ctx.packageManager.getPackageInfo(
                    ctx.packageName, PackageManager.GET_SIGNATURES,
                )
            signerSha256Set(info)
        } catch (_: Throwable) {
            emptySet()
        }
    }
    /**
     * Inside commitApkInstall, a local named installer holds the system PackageInstaller and
     * shadows this field.
     */
    @JvmField val installer = ApkInstallHelper(0)
    @JvmField val archiveSigners = ApkInstallHelper(0)
    @JvmField val freeSpaceProbe = DeviceProbe(2)

    /**
     * Does nothing while an install is in flight, so the receiver stays registered for that
     * session's status broadcast. Otherwise it unregisters under lock and forgets the receiver, so
     * a later commit registers a fresh one.
     */
    @JvmStatic fun unregisterStatusReceiver(context: Context) {
        if (installInFlight.get()) {
            Log.i("BrixApk", "apk install receiver kept: another install is still being committed")
            return
        }
        synchronized(lock) {
            val receiver = statusReceiver ?: return
            try {
                context.unregisterReceiver(receiver)
            } catch (_: Throwable) {
                // Already unregistered: nothing to undo.
            }
            statusReceiver = null
        }
    }

    // Clears the durable “awaiting confirmation” marker; best-effort.
    @JvmStatic fun clearPendingInstall(context: Context) {
        try {
            val prefs = context.applicationContext.getSharedPreferences("brix.apk", Context.MODE_PRIVATE)
            // Once both keys are gone, installApkAsync no longer treats any digest as pending.
            // apply() writes to disk asynchronously.
            prefs.edit().remove(KEY_PENDING_SHA).remove(KEY_PENDING_AT).apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Stages the file into a new full-install session for this app's own package and commits it.
     * The outcome arrives later as a broadcast to the status receiver. I/O errors propagate to the
     * caller; in installApkAsync, its catch logs them.
     */
    @Throws(IOException::class)
    @JvmStatic fun commitApkInstall(context: Context, apk: File, sha256: String) {
        // Read once and used both as the declared size for openWrite and in the final log line.
        val apkLength = apk.length()
        val installer = context.packageManager.packageInstaller
        // Any live session owned by this app is left over from an earlier
        // attempt: abandon it before creating our own.
        try {
            for (orphan in installer.mySessions) {
                try {
                    installer.abandonSession(orphan.sessionId)
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
        }
        // Created only after every leftover session of this app has been abandoned, so this
        // session is the only live one this app owns.
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        // use() closes the session after commit. Commit has already handed the session to the
        // system, so closing only releases this handle.
        session.use {
            // Passing apkLength declares the full size up front. The copy then streams the staged
            // file into the session in 64 KiB chunks.
            session.openWrite("brix.apk", 0, apkLength).use { output ->
                apk.inputStream().use { input ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                }
                // Flush the staged bytes to storage before the session is committed.
                session.fsync(output)
            }
            val appContext = context.applicationContext
            // Registered before commit so a receiver exists when the status broadcast arrives.
            // Registration failures are swallowed inside, so the commit still proceeds.
            registerStatusReceiver(appContext)
            // The explicit package keeps the broadcast inside this app. The extra carries the
            // trimmed, lowercased digest of the build being installed.
            val statusIntent = Intent("com.elnonor.player.apk.INSTALL_STATUS")
                .setPackage(appContext.packageName)
                .putExtra("com.elnonor.player.apk.EXTRA_APK_SHA", sha256.trim().lowercase())
            // FLAG_MUTABLE is required on API 31+ because the system fills status extras into this
            // intent. FLAG_UPDATE_CURRENT refreshes the extra if a PendingIntent with the same
            // request code already exists.
            val intentFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            // The session id serves as the request code, so distinct sessions get distinct
            // PendingIntents.
            val statusIntentSender = PendingIntent.getBroadcast(
                appContext,
                sessionId,
                statusIntent,
                intentFlags,
            ).intentSender
            session.commit(statusIntentSender)
        }
        Log.i("BrixApk", "apk install session committed (${apkLength}B)")
    }

    /**
     * Returns true only when the response is 2xx, the declared length is within the cap, and at
     * least one byte was written without going over it. Any exception, including a 15 s connect or
     * 120 s read timeout, yields false.
     */
    @JvmStatic fun downloadApk(file: File, url: String): Boolean {
        if (httpsRequired && !url.startsWith("https://")) {
            // Refuse to download an APK over cleartext while HTTPS is required.
            Log.w("BrixApk", "apk download refused: non-https url while https is required")
            return false
        }
        var connection: HttpURLConnection? = null
        return try {
            // HttpURLConnection follows redirects only within the same protocol, so an https URL
            // is not redirected to http here.
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 120_000
                instanceFollowRedirects = true
            }
            if (connection.responseCode !in 200..299) {
                false
            } else if (connection.contentLengthLong > MAX_APK_BYTES) {
                Log.w("BrixApk", "apk refused: Content-Length ${connection.contentLengthLong} > $MAX_APK_BYTES")
                // Returning from inside try still runs the finally block, so the connection is
                // disconnected.
                return false
            } else {
                // Byte count so far. It is set to -1 when the cap is crossed, so the result below
                // is false. An empty body leaves 0, which is also false.
                var written = 0L
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // Checked before writing, so the chunk that crosses the cap never
                            // reaches the file.
                            if (written > MAX_APK_BYTES) {
                                written = -1L
                                break
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                if (written < 0L) Log.w("BrixApk", "apk refused: body exceeded $MAX_APK_BYTES")
                written > 0L
            }
        } catch (_: Throwable) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    fun installApkAsync(
        ctx: Context,
        url: String,
        expectedSha256: String,
    ): Boolean {
        // Validation comes first, so a malformed digest never touches preferences or the in-flight
        // guard.
        if (!isValidSha256(expectedSha256)) {
            Log.w("BrixApk", "apk async install refused: missing/malformed expected sha256")
            return false
        }
        // A build already blocked on this device is never installed again.
        val sha = expectedSha256.trim().lowercase()
        // A failure to read preferences is treated as not blocked.
        if (runCatching {
                ctx.applicationContext
                    .getSharedPreferences("brix.apk", Context.MODE_PRIVATE)
                    .getStringSet(KEY_FAILED_SHAS, emptySet())
                    ?.contains(sha) ?: false
            }.getOrDefault(false)
        ) {
            Log.i("BrixApk", "apk async install skipped: this APK already failed permanently on this device")
            return false
        }
        // Skip while a session for this build awaits confirmation; the marker
        // stops suppressing installs once it is a day old.
        val pending = runCatching {
            val pendingSha = ctx.applicationContext
                .getSharedPreferences("brix.apk", Context.MODE_PRIVATE)
                .getString(KEY_PENDING_SHA, null)
            if (pendingSha == sha) {
                val pendingAt = ctx.applicationContext
                    .getSharedPreferences("brix.apk", Context.MODE_PRIVATE)
                    .getLong(KEY_PENDING_AT, 0L)
                // Example: a marker set 2 h ago gives an age of 7,200,000 ms, inside the window,
                // so the call is skipped. A marker 25 h old, or one stamped in the future, is not
                // pending.
                val age = clock() - pendingAt
                age in 0 until PENDING_COMMIT_MAX_AGE_MS
            } else false
        }.getOrDefault(false)
        if (pending) {
            Log.i("BrixApk", "apk async install skipped: a session for this APK is already awaiting user confirmation")
            return false
        }
        // Only one install at a time.
        if (!installInFlight.compareAndSet(false, true)) {
            Log.i("BrixApk", "apk async install skipped: an install is already in flight")
            return false
        }
        return try {
            val appContext = ctx.applicationContext
            // The method returns true once this task is queued. Download, verification and commit
            // all happen later on the install thread.
            installExecutor.execute {
                try {
                    // The backoff is checked inside the task. A held-off attempt therefore still
                    // briefly holds the guard, and the caller has already received true.
                    if (transferBackoffRemaining(appContext) > 0L) {
                        // Consecutive transfer failures: sit this window out.
                        Log.i("BrixApk", "apk async install skipped: transfer-failure backoff active")
                        return@execute
                    }
                    // Fixed cache path, so each attempt overwrites the previous staged file.
                    val stagedApk = File(appContext.cacheDir, "brix-update.apk")
                    if (!downloadApk(stagedApk, url)) {
                        // Notify and arm the escalating backoff.
                        recordTransferFailure(
                            appContext,
                            "apk-transfer-failed",
                            "player APK download failed — the update cycle cannot fetch its payload " +
                                "(wrong artifact URL, size limit, cleartext refusal or a dead link)",
                        )
                        return@execute
                    }
                    // A completed transfer ends the run of consecutive transfer failures.
                    runCatching {
                        // Any successful download resets the failure count, even if verification
                        // later rejects the file.
                        appContext.getSharedPreferences("brix.apk", Context.MODE_PRIVATE)
                            .edit().remove(KEY_XFER_FAILS).remove(KEY_XFER_FAIL_AT).apply()
                    }
                    // The digest is computed over the staged file itself, so it covers exactly the
                    // bytes that will be committed.
                    val actualSha = sha256Hex(stagedApk)
                    // Compared with the trimmed expected value, ignoring case, because the
                    // computed hex is lowercase.
                    if (!actualSha.equals(expectedSha256.trim(), ignoreCase = true)) {
                        stagedApk.delete()
                        // A digest mismatch blocks this build permanently on this device.
                        recordFailedSha(appContext, expectedSha256)
                        Log.w("BrixApk", "apk install refused: sha256 mismatch (build permanently blocked on this device)")
                        try {
                            Network2.reportIssue(
                                appContext,
                                "apk-install-startup-check-failed",
                                "refused APK $expectedSha256: downloaded bytes do not match the manifest digest. The build is permanently blocked on this device; publish a corrected APK with a fresh digest to proceed.",
                                "apk-update",
                                null,
                            )
                        } catch (_: Throwable) {
                        }
                        return@execute
                    }
                    // Compared only when the installed signers are known; an
                    // unparseable or unsigned archive yields an empty set and
                    // therefore counts as a mismatch.
                    val expectedSigners = installedSigners(appContext)
                    if (expectedSigners.isNotEmpty()) {
                        // Parses the staged archive, choosing the flag by API level the same way
                        // installedSigners does. A parse failure gives null.
                        val apkInfo = runCatching {
                            if (Build.VERSION.SDK_INT >= 28) {
                                appContext.packageManager.getPackageArchiveInfo(
                                    stagedApk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES,
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                appContext.packageManager.getPackageArchiveInfo(
                                    stagedApk.absolutePath, PackageManager.GET_SIGNATURES,
                                )
                            }
                        }.getOrNull()
                        val apkSigners = signerSha256Set(apkInfo)
                        // Set equality: an archive with even one extra or one missing certificate
                        // digest is refused.
                        if (apkSigners != expectedSigners) {
                            stagedApk.delete()
                            reportSignerMismatch(appContext, expectedSha256)
                            return@execute
                        }
                    }
                    // Mark the pending install before the session commits.
                    recordPendingSha(appContext, expectedSha256)
                    // If commit throws, the pending marker stays set until it ages out after 24 h.
                    // The catch below logs the error.
                    commitApkInstall(appContext, stagedApk, expectedSha256)
                } catch (error: Throwable) {
                    Log.w("BrixApk", "apk async install failed: ${error.message}", error)
                } finally {
                    // Runs on every exit from the task, including the early returns.
                    installInFlight.set(false)
                }
            }
            true
        } catch (error: Throwable) {
            // The executor refused the task: release the in-flight guard.
            installInFlight.set(false)
            Log.w("BrixApk", "apk async install dispatch failed: ${error.message}")
            false
        }
    }

    /**
     * Example: a 64-character uppercase hex string with surrounding spaces passes. 63 characters,
     * a 0x prefix, or null fail.
     */
    @JvmStatic fun isValidSha256(sha256: String?): Boolean =
        sha256 != null && SHA256_PATTERN.matches(sha256.trim())

    /**
     * Adds the trimmed, lowercased digest to the blocked set. A null, empty or already-present
     * digest, or any preference error, leaves the set unchanged.
     */
    @JvmStatic fun recordFailedSha(ctx: Context, sha: String?) {
        val normalized = sha?.trim()?.lowercase() ?: return
        if (normalized.isEmpty()) return
        try {
            val prefs = ctx.applicationContext.getSharedPreferences("brix.apk", Context.MODE_PRIVATE)
            val current = prefs.getStringSet(KEY_FAILED_SHAS, emptySet()) ?: emptySet()
            if (normalized in current) return
            // Only the 16 most recently blocked builds are kept.
            prefs.edit().putStringSet(KEY_FAILED_SHAS, (current + normalized).toList().takeLast(16).toSet()).apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Overwrites any earlier marker, so only one digest is pending at a time, stamped with
     * clock().
     */
    @JvmStatic fun recordPendingSha(context: Context, sha: String?) {
        val normalized = sha?.trim()?.lowercase() ?: return
        if (normalized.isEmpty()) return
        try {
            context.applicationContext.getSharedPreferences("brix.apk", Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_SHA, normalized)
                .putLong(KEY_PENDING_AT, clock())
                .apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex characters,
     * two per byte. For example, byte 0x0a becomes "0a" and the negative byte -1 becomes "ff".
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    @JvmStatic fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var read: Int
            while (input.read(buffer).also { read = it } >= 0) {
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Hashes each certificate's encoded bytes with SHA-256 and returns the set of lowercase hex
     * digests. Null info, missing signing data or any lookup error gives the empty set, and a
     * certificate whose hashing fails is dropped.
     */
    @JvmStatic fun signerSha256Set(info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        val signatures: Array<android.content.pm.Signature> = runCatching {
            if (Build.VERSION.SDK_INT >= 28) {
                // This return sits inside runCatching's inline lambda, so it is non-local and
                // exits signerSha256Set directly.
                val signingInfo = info.signingInfo ?: return emptySet()
                // Several signers: the current ones; otherwise the signing history.
                if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
                else signingInfo.signingCertificateHistory
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            } ?: return emptySet()
        }.getOrNull() ?: return emptySet()
        return signatures
            .mapNotNull { signature ->
                runCatching {
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                        .joinToString("") { "%02x".format(it) }
                }
                    .getOrNull()
            }
            .toSet()
    }

    // A build signed with a different key can never update the installed shell.
    @JvmStatic fun reportSignerMismatch(context: Context, apkSha: String) {
        // Used only to put the first 30 hex characters of each installed signer into the report
        // text.
        val installed = installedSigners(context)
        Log.w("BrixApk", "apk install refused: signer mismatch — the OS cannot update across signing keys")
        // Block this build permanently on this device.
        recordFailedSha(context, apkSha)
        try {
            Network2.reportIssue(
                context,
                "apk-install-signature-mismatch",
                "refused APK $apkSha: its signing certificate does not match " +
                    "the installed shell (installed signer(s)=${installed.joinToString(",") { it.take(30) }}). " +
                    "Android cannot update a package across signing keys " +
                    "(STATUS_FAILURE_CONFLICT) — this device was sideloaded " +
                    "with a differently-signed build and needs a clean reinstall " +
                    "with the fleet key. Not retrying.",
                "apk-update",
                null,
            )
        } catch (_: Throwable) {
        }
    }

    // Remaining hold-off after consecutive staged-APK transfer failures;
    // 0 when none is active.
    @JvmStatic fun transferBackoffRemaining(ctx: Context): Long {
        // Sampled once, outside runCatching, so the whole calculation uses a single instant.
        val now = clock()
        return runCatching {
            val prefs = ctx.applicationContext
                .getSharedPreferences("brix.apk", Context.MODE_PRIVATE)
            val failures = prefs.getInt(KEY_XFER_FAILS, 0)
            // Returns inside this inline lambda exit the function directly with 0.
            if (failures <= 0) return 0L
            val lastFailAt = prefs.getLong(KEY_XFER_FAIL_AT, 0L)
            if (lastFailAt <= 0L) return 0L
            // Example: with failures=2 and the last failure 20 min ago, index 1 gives 60 min minus
            // 20 min, leaving 40 min (2,400,000 ms). Counts above 4 cannot be stored, and index 3
            // (24 h) is the ceiling.
            val idx = (failures - 1).coerceAtMost(RETRY_BACKOFF_MS.size - 1)
            val remaining = RETRY_BACKOFF_MS[idx] - (now - lastFailAt)
            // A last-failure time in the future (for example after the clock moved back) or an
            // elapsed window returns 0 rather than a negative value.
            if (now - lastFailAt < 0L || remaining < 0L) 0L else remaining
        }.getOrDefault(0L)
    }

    @JvmStatic fun recordTransferFailure(ctx: Context, code: String?, detail: String) {
        // Increments the stored count, capped at 4, and stamps clock(). If preferences fail, the
        // report still goes out as a first failure.
        val failures = runCatching {
            val prefs = ctx.applicationContext
                .getSharedPreferences("brix.apk", Context.MODE_PRIVATE)
            val next = (prefs.getInt(KEY_XFER_FAILS, 0) + 1)
                .coerceAtMost(RETRY_BACKOFF_MS.size)
            prefs.edit()
                .putInt(KEY_XFER_FAILS, next)
                .putLong(KEY_XFER_FAIL_AT, clock())
                .apply()
            next
        }.getOrDefault(1)
        // Example: the third consecutive failure picks 6 h, which the report shows as 360 min.
        val waitMs = RETRY_BACKOFF_MS[(failures - 1).coerceAtMost(RETRY_BACKOFF_MS.size - 1)]
        try {
            Network2.reportIssue(
                ctx,
                code,
                "$detail (consecutive transfer failures=$failures; " +
                    "next attempt held off ${waitMs / 60_000L} min)",
                "apk-update",
                null,
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Registers at most one receiver. On failure statusReceiver stays null, so the next commit
     * tries again.
     */
    private fun registerStatusReceiver(context: Context) {
        synchronized(lock) {
            if (statusReceiver != null) return
            val receiver = SystemReceiver(0)
            try {
                // Only senders holding the given permission can deliver to this receiver. On API
                // 33+ it is also registered as not exported.
                val filter = IntentFilter("com.elnonor.player.apk.INSTALL_STATUS")
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(
                        receiver,
                        filter,
                        "com.elnonor.player.permission.INSTALL_STATUS", null, Context.RECEIVER_NOT_EXPORTED,
                    )
                } else {
                    context.registerReceiver(
                        receiver,
                        filter,
                        "com.elnonor.player.permission.INSTALL_STATUS",
                        null,
                    )
                }
                statusReceiver = receiver
            } catch (error: Throwable) {
                Log.w("BrixApk", "install status receiver register failed: ${error.message}")
            }
        }
    }
}
