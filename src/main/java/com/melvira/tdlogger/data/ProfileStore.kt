/*
 * Persists connection history and user selections in one private SharedPreferences file. Recent
 * link targets are kept as a single JSON array string under one key. Each save re-reads that
 * array, puts the new target first and rewrites the whole string, so saveRecent depends on recents
 * parsing cleanly. Every other setting is a plain string property whose getter falls back to a
 * default and whose setter writes with apply, which does not block the caller.
 */
package com.melvira.tdlogger.data

import android.content.Context
import android.content.SharedPreferences
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembers recently-used links, cloud credentials and model/port selections
 * in a private SharedPreferences file.
 */
class ProfileStore(context: Context) {

    private val prefs = context.getSharedPreferences("tdlogger.profiles", Context.MODE_PRIVATE)

    // ---- recently-used links -------------------------------------------------

    /** Most-recent-first, de-duplicated by kind+endpoint, capped at [MAX_RECENTS]. */
    fun recents(): List<LinkTarget> {
        // When nothing has been saved yet, this returns an empty list instead of failing.
        val raw = prefs.getString(KEY_RECENTS, null) ?: return emptyList()
        // If the stored string is not a valid JSON array, the outer runCatching discards every
        // recent entry at once.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val o = array.optJSONObject(i) ?: continue
                    // An entry whose kind name matches no LinkKind constant is skipped, and the
                    // rest of the list is still kept.
                    val kind = runCatching { LinkKind.valueOf(o.optString("kind")) }.getOrNull() ?: continue
                    // An entry with a blank address is dropped. A missing name falls back to the
                    // address, and a missing port falls back to 0.
                    val address = o.optString("address").takeIf { it.isNotBlank() } ?: continue
                    add(
                        LinkTarget(
                            kind = kind,
                            displayName = o.optString("name", address),
                            address = address,
                            port = o.optInt("port", 0),
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveRecent(target: LinkTarget) {
        // Example: with 8 saved entries and a new target that matches one of them by kind and
        // endpoint, the match is removed and the new target goes first, leaving 8. A target with
        // no match makes 9, and take trims the oldest one.
        val updated = (listOf(target) + recents().filterNot {
            it.kind == target.kind && it.endpoint == target.endpoint
        }).take(MAX_RECENTS)
        val array = JSONArray()
        for (t in updated) {
            array.put(
                JSONObject()
                    .put("kind", t.kind.name)
                    .put("name", t.displayName)
                    .put("address", t.address)
                    .put("port", t.port)
            )
        }
        prefs.edit().putString(KEY_RECENTS, array.toString()).apply()
    }

    // ---- cloud login + selections ---------------------------------------------

    var cloudUser: String
        get() = prefs.getString(KEY_CLOUD_USER, "") ?: ""
        set(v) { prefs.edit().putString(KEY_CLOUD_USER, v).apply() }

    var cloudPassword: String
        get() = prefs.getString(KEY_CLOUD_PASSWORD, "") ?: ""
        set(v) { prefs.edit().putString(KEY_CLOUD_PASSWORD, v).apply() }

    var cloudImei: String
        get() = prefs.getString(KEY_CLOUD_IMEI, "") ?: ""
        set(v) { prefs.edit().putString(KEY_CLOUD_IMEI, v).apply() }

    var cloudCommPassword: String
        get() = prefs.getString(KEY_CLOUD_COMM_PASSWORD, "") ?: ""
        set(v) { prefs.edit().putString(KEY_CLOUD_COMM_PASSWORD, v).apply() }

    /**
     * A stored empty string is returned as-is, and only a missing key gives "dl800".
     */
    var cloudModel: String
        get() = prefs.getString(KEY_CLOUD_MODEL, "dl800") ?: "dl800"
        set(v) { prefs.edit().putString(KEY_CLOUD_MODEL, v).apply() }

    var firmwarePort: String
        get() = prefs.getString(KEY_FW_PORT, "") ?: ""
        set(v) { prefs.edit().putString(KEY_FW_PORT, v).apply() }

    var firmwareModel: String
        get() = prefs.getString(KEY_FW_MODEL, "") ?: ""
        set(v) { prefs.edit().putString(KEY_FW_MODEL, v).apply() }

    var programModel: String
        get() = prefs.getString(KEY_PROGRAM_MODEL, "DL800")?.takeIf { it.isNotBlank() } ?: "DL800"
        set(v) { prefs.edit().putString(KEY_PROGRAM_MODEL, v).apply() }

    private companion object {
        const val MAX_RECENTS = 8
        const val KEY_RECENTS = "recents"
        const val KEY_CLOUD_USER = "cloud_user"
        const val KEY_CLOUD_PASSWORD = "cloud_password"
        const val KEY_CLOUD_IMEI = "cloud_imei"
        const val KEY_CLOUD_COMM_PASSWORD = "cloud_comm_password"
        const val KEY_CLOUD_MODEL = "cloud_model"
        const val KEY_FW_PORT = "firmware_port"
        const val KEY_FW_MODEL = "firmware_model"
        const val KEY_PROGRAM_MODEL = "program_model"
    }
}
