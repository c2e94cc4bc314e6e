package com.melvira.tdlogger.core.cloud

import org.json.JSONException
import org.json.JSONObject

/**
 * Pure cache logic and on-disk format for the per-account cloud-token cache.
 *
 * One JSON document, map-keyed:
 * ```
 * { "version": 1,
 *   "entries": {
 *     "<key>": { "token": "ey…", "expiresAt": 1748546400000, "username": "user" }
 *   } }
 * ```
 *
 * All parsing/formatting here is pure JSON; the file I/O lives behind [TokenStorage].
 */
object TokenCache {
    const val VERSION = 1

    /** Default lifetime when the token isn't a decodable JWT. */
    const val DEFAULT_TTL_MS = 12L * 60 * 60 * 1000

    /** Treat a token as stale this long before its real expiry. */
    const val SAFETY_MARGIN_MS = 5L * 60 * 1000

    /** Parse the cache document into a map of key to [TokenEntry]. Tolerant: any
     * malformed document yields an empty map, and incomplete entries are skipped. */
    fun parse(raw: String?): Map<String, TokenEntry> {
        if (raw.isNullOrBlank()) return emptyMap()
        // Unparseable text yields an empty cache instead of an exception, and the version field is
        // never checked.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val entries = root.optJSONObject("entries") ?: return emptyMap()
        // LinkedHashMap keeps entries in document order.
        val out = LinkedHashMap<String, TokenEntry>()
        for (key in entries.keys()) {
            val obj = entries.optJSONObject(key) ?: continue
            val token = obj.optString("token", "")
            val expiresAt = obj.optLong("expiresAt", 0L)
            val username = obj.optString("username", "")
            // A missing expiresAt reads as 0 and drops the entry, as does a blank key, token or
            // username.
            if (key.isNotBlank() && token.isNotBlank() && expiresAt > 0L && username.isNotBlank()) {
                out[key] = TokenEntry(token, expiresAt, username)
            }
        }
        return out
    }

    /** Serialise the map back to the on-disk JSON document. */
    @Throws(JSONException::class)
    fun render(entries: Map<String, TokenEntry>): String {
        val entriesObj = JSONObject()
        for ((key, e) in entries) {
            entriesObj.put(
                key,
                JSONObject()
                    .put("token", e.token)
                    .put("expiresAt", e.expiresAt)
                    .put("username", e.username),
            )
        }
        return JSONObject()
            .put("version", VERSION)
            .put("entries", entriesObj)
            .toString()
    }

    /** A cached entry is usable only while it is outside the safety margin. */
    fun isUsable(entry: TokenEntry?, now: Long): Boolean =
        entry != null && (entry.expiresAt - now) > SAFETY_MARGIN_MS

    /** Computed expiry for a freshly issued token: a positive `expireSeconds` wins, else
     * the JWT `exp`, else [DEFAULT_TTL_MS] from now. */
    fun expiresAt(now: Long, expireSeconds: Int?, token: String?): Long {
        // Multiplying by 1000L widens to Long before it can overflow, so 3600 seconds gives now +
        // 3,600,000 ms. Zero or negative values fall through.
        if (expireSeconds != null && expireSeconds > 0) return now + expireSeconds * 1000L
        if (token != null) {
            val fromJwt = MelviraCloud.decodeJwtExpMs(token)
            // The JWT expiry is used as-is; isUsable applies the safety margin later.
            if (fromJwt != null) return fromJwt
        }
        // Falls back to 12 hours, which is now + 43,200,000 ms.
        return now + DEFAULT_TTL_MS
    }
}
