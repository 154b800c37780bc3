package apk.install

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicLong

/**
 * Reads the device token from two places: encrypted preferences and a backup file
 * in the app's files directory.
 *
 * Values may carry a "brix1:<epochMs>:" stamp. On load both copies are read and the
 * one with the newer stamp is returned.
 */
object TokenManager {

    private const val TOKEN_KEY = "token"

    private val requestCounter = AtomicLong(0)
    // Random per-process prefix for request ids, in base 36
    private val requestIdPrefix = "pand." + java.lang.Long.toString(
        ThreadLocalRandom.current().nextLong() and Long.MAX_VALUE, 36)

    fun loadToken(context: Context): String? {
        val app = context.applicationContext
        // Read both locations, return whichever is newer (higher stamp).
        val secure = openSecurePrefs(app)?.let { prefs ->
            try { parseToken(prefs.getString(TOKEN_KEY, null)) } catch (_: Throwable) { null }
        }
        val stored = readStoredToken(context.applicationContext, TOKEN_KEY)
        var newer = secure
        // The file copy wins only when its stamp is strictly newer, or when the preferences copy
        // is missing. On equal stamps the preferences copy is kept.
        if (newer == null || stored != null && stored.epochMs > newer.epochMs) {
            newer = stored
        }
        return newer?.value
    }

    fun openSecurePrefs(ctx: Context): SharedPreferences? {
        return try {
            val app = ctx.applicationContext
            // Opening is serialized with other holders of Network2.lock. Any failure yields null,
            // so loadToken falls back to the file copy alone.
            synchronized(Network2.lock) {
                val builder = MasterKey.Builder(app)
                builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                val masterKey = builder.build()
                EncryptedSharedPreferences.create(app, "brix.secure", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            }
        } catch (_: Throwable) { null }
    }

    fun parseToken(raw: String?): StampedValue? {
        // A null or blank input gives null.
        val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (trimmed.startsWith("brix1:")) {
            // 6 is the length of "brix1:".
            val payload = trimmed.substring(6)
            val sep = payload.indexOf(':')
            // A missing or empty stamp, or a non-numeric one, falls through and keeps the whole
            // string, prefix included, as an unstamped value.
            if (sep > 0) {
                val epochMs = payload.substring(0, sep).toLongOrNull()
                if (epochMs != null) {
                    val value = payload.substring(sep + 1).trim()
                    // For example, "brix1:1700:abc" gives epochMs 1700 and value "abc". A valid
                    // stamp with an empty value gives null.
                    return if (value.isNotEmpty()) StampedValue(epochMs, value, trimmed) else null
                }
            }
        }
        // Unstamped value: epochMs=0 so it always loses to a stamped one.
        return StampedValue(0L, trimmed, trimmed)
    }

    fun getTokenFile(ctx: Context, key: String): File =
        File(ctx.applicationContext.filesDir, "brix.secure.$key.bak")

    fun readStoredToken(ctx: Context, key: String): StampedValue? {
        return try {
            val raw = getTokenFile(ctx, key)
                .takeIf { it.exists() }
                ?.let { it.readText() }
            parseToken(raw)
        } catch (_: Throwable) { null }
    }

    fun postJson(
        url: String, token: String, payload: String, connectTimeoutMs: Int, readTimeoutMs: Int
    ): Boolean {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                doOutput = true
                instanceFollowRedirects = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                // The id is the process prefix, a dot, then the counter in base 36. For example, a
                // counter of 36 gives "10".
                setRequestProperty("x-brix-request-id", "$requestIdPrefix." + java.lang.Long.toString(requestCounter.incrementAndGet(), 36))
            }
        } catch (_: Throwable) {
            return false
        }
        return try {
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Read and discard the response body; failures here don't change the result.
            try {
                (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
            } catch (_: Throwable) {
            }
            // Only 2xx counts as success. Redirects are followed first.
            val ok = code in 200..299
            conn.disconnect()
            ok
        } catch (_: Throwable) {
            // Disconnect errors are ignored here so the failure still returns false.
            try { conn.disconnect() } catch (_: Throwable) {}
            false
        }
    }
}
