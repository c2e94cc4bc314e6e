/*
 * Keeps download watermarks as one JSON string in SharedPreferences, nested device key, then
 * scope, then table name, then record and file. Every read parses the whole string again and first
 * runs the one-time legacy migration. Every write or clear saves the whole tree back. put never
 * lowers a stored record number.
 */
package com.melvira.tdlogger.core.download

import android.content.Context
import org.json.JSONObject

/**
 * 下载水位表：按设备一大键，按来源（scope）再分一小键，最后按表名记录号与归档文件名。
 * 以 JSON 存在 SharedPreferences 里。
 */
class WatermarkStore(context: Context) {

    private val prefs = context.getSharedPreferences("tdlogger.profiles", Context.MODE_PRIVATE)

    /** 这台设备、这条来源的全部水位：表名 → [DownloadWatermark]。 */
    fun all(deviceKey: String, scope: String): Map<String, DownloadWatermark> {
        val bucket = readRoot().optJSONObject(deviceKey)?.optJSONObject(scope) ?: return emptyMap()
        val result = mutableMapOf<String, DownloadWatermark>()
        for (name in bucket.keys()) {
            val entry = bucket.optJSONObject(name) ?: continue
            // Entries that are not objects or have a record of 0 or less are skipped, and a blank
            // file name is read as null.
            val record = entry.optInt("record", 0)
            if (record > 0) result[name] = DownloadWatermark(record, entry.optString("file").ifBlank { null })
        }
        return result
    }

    /**
     * Parses the whole stored tree on each call.
     */
    fun get(deviceKey: String, scope: String, table: String): DownloadWatermark? =
        all(deviceKey, scope)[table]

    /** 记进水位表，不降级。新水位没带文件名时沿用已有的。 */
    fun put(deviceKey: String, scope: String, table: String, watermark: DownloadWatermark) {
        if (watermark.record <= 0) return
        val root = readRoot()
        val devices = root.optJSONObject(deviceKey) ?: JSONObject().also { root.put(deviceKey, it) }
        val bucket = devices.optJSONObject(scope) ?: JSONObject().also { devices.put(scope, it) }
        val existing = bucket.optJSONObject(table)
        // For stored 800 and new 600 the record stays 800, but a file name in the new watermark
        // still replaces the stored one.
        val record = maxOf(existing?.optInt("record", 0) ?: 0, watermark.record)
        val file = watermark.file ?: existing?.optString("file")?.takeIf { it.isNotBlank() }
        // A null file is written as "", which all() reads back as null.
        bucket.put(table, JSONObject().put("record", record).put("file", file ?: ""))
        // apply writes to disk in the background; the in-memory preferences change at once.
        prefs.edit().putString(KEY, root.toString()).apply()
    }

    /** 清掉一台设备的水位；[scope] 为 null 时所有来源一起清。 */
    fun clear(deviceKey: String, scope: String? = null) {
        val root = readRoot()
        // A named scope on an unknown device changes nothing, but the tree is still saved.
        if (scope == null) root.remove(deviceKey) else root.optJSONObject(deviceKey)?.remove(scope)
        prefs.edit().putString(KEY, root.toString()).apply()
    }

    // 读不出或解析失败时按空表处理
    private fun readRoot(): JSONObject {
        val root = prefs.getString(KEY, null)?.takeIf { it.isNotBlank() }?.let {
            // A corrupt string reads as an empty tree, and the next put or clear writes over it.
            runCatching { JSONObject(it) }.getOrDefault(JSONObject())
        } ?: JSONObject()
        migrateLegacy(root)
        return root
    }

    /**
     * 旧扁平格式 `{tableName: record}` 不知道属于哪台设备，搬到 [LEGACY_DEVICE] 下的手动来源。
     * 无论成败只试一次。
     */
    private fun migrateLegacy(root: JSONObject) {
        // The flag is set even when the legacy parse fails, because runCatching swallows the
        // error.
        if (prefs.getBoolean(KEY_MIGRATED, false)) return
        prefs.getString(KEY_LEGACY, null)?.takeIf { it.isNotBlank() }?.let {
            runCatching {
                val flat = JSONObject(it)
                val bucket = JSONObject()
                for (name in flat.keys()) {
                    val record = flat.optInt(name, 0)
                    if (record > 0) bucket.put(name, JSONObject().put("record", record).put("file", ""))
                }
                if (bucket.length() > 0) {
                    val devices = root.optJSONObject(LEGACY_DEVICE) ?: JSONObject().also {
                        root.put(LEGACY_DEVICE, it)
                    }
                    // The migrated bucket replaces any manual scope already stored under the
                    // legacy device.
                    devices.put(SCOPE_MANUAL, bucket)
                    // The tree is saved here so the migrated data persists even when the caller
                    // only reads.
                    prefs.edit().putString(KEY, root.toString()).apply()
                }
            }
        }
        prefs.edit().putBoolean(KEY_MIGRATED, true).apply()
    }

    /**
     * Scope strings passed to all, get, put and clear.
     */
    companion object {
        private const val KEY = "download_watermarks"
        private const val KEY_LEGACY = "download_watermark"
        private const val KEY_MIGRATED = "download_watermarks_migrated"
        // 旧格式水位无法归属具体设备，统一放在这个键下
        private const val LEGACY_DEVICE = "legacy"

        /** 手动下载 */
        const val SCOPE_MANUAL = "manual"
        /** 助手后台轮询 */
        const val SCOPE_ASSISTANT = "assistant"
        /** 定时下载 */
        const val SCOPE_SCHEDULE = "schedule"
    }
}
