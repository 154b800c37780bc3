/*
 * Offers standalone helpers for API base URLs and stored settings. It extracts and normalizes
 * hosts, matches a host against one fixed name, the configured base host or a legacy pattern, and
 * checks that a URI has nothing beyond scheme, host and port. It also parses a stored value that
 * may be plain text or a small JSON object, and probes a health endpoint. Only isTrustedHost calls
 * another member, normalizeHost; the rest share no state.
 */
package apk.install

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale

import org.json.JSONObject

object UrlValidator {

    /**
     * Matches hosts such as "api.xx.player-service.example" or "api-xx.player-service.example",
     * with exactly two lowercase letters.
     */
    private val LEGACY_HOST_PATTERN = Regex("""^api[.-][a-z]{2}\.player-service\.example$""")
    private val API_HOST_PATTERN = Regex("""^api-[a-z0-9-]+\.player-service\.example$""")
    private val WORKERS_HOST_PATTERN = Regex("""^player-api(-[a-z0-9-]+)?\.edge-worker\.example$""")

    fun extractHost(apiBase: String?): String? {
        apiBase ?: return null
        return try {
            URI(apiBase).host?.lowercase(Locale.ROOT)?.let { it.removePrefix("[").removeSuffix("]") }
        } catch (_: Exception) {
            null
        }
    }

    fun isRootUri(uri: URI): Boolean {
        val path = uri.rawPath
        return uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            (path == null || path.isEmpty() || path == "/")
    }

    fun isTrustedHost(host: String?, apiBaseHost: String?): Boolean {
        val normalizedHost = normalizeHost(host) ?: return false
        // Both sides go through the same normalization, so "API.Host.example." equals
        // "api.host.example"; a null base host only disables the second clause.
        val normalizedApiBaseHost = normalizeHost(apiBaseHost)
        return normalizedHost == "api.player-service.example" ||
            (normalizedApiBaseHost != null && normalizedHost == normalizedApiBaseHost) ||
            LEGACY_HOST_PATTERN.matches(normalizedHost)
    }

    /**
     * Lowercases and drops trailing dots; "." or "" becomes null.
     */
    fun normalizeHost(host: String?): String? = host?.lowercase(Locale.ROOT)?.trimEnd('.')?.takeIf { it.isNotEmpty() }

    fun parseStoredValue(raw: String?): StoredValue? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // A leading brace commits to JSON: malformed JSON or a blank "value" returns null rather
        // than falling back to the plain-text form.
        if (value.startsWith("{")) {
            return try {
                val json = JSONObject(value)
                val currentValue = json.optString("value", "").trim()
                if (currentValue.isEmpty()) null
                else StoredValue(
                    value = currentValue,
                    setAt = if (json.has("setAt")) json.optLong("setAt") else null
                )
            } catch (_: Exception) {
                null
            }
        }
        return StoredValue(value = value, setAt = null)
    }

    @JvmStatic fun isServerReachable(apiBase: String): Boolean {
        return try {
            val conn = URL("${apiBase.trimEnd('/')}/v1/health").openConnection() as HttpURLConnection
            conn.connectTimeout = 5_000; conn.readTimeout = 5_000
            conn.requestMethod = "GET"; conn.instanceFollowRedirects = false
            // Any status from 100 to 599 counts as reachable, including 404, 500 and unfollowed
            // 3xx redirects; only connection errors or timeouts give false.
            val code = conn.responseCode; conn.disconnect(); code in 100..599
        } catch (_: Exception) { false }
    }
}
