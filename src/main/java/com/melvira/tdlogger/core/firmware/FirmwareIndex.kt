/*
 * Parses a firmware index JSON into per-model version lists and upgrade hints, and looks models up
 * by name. parse walks each entry under models, builds versions through readVersion, hints through
 * readHints and text lists through readStrings, and leaves out models with no usable version. Any
 * exception while parsing, or a missing models object, makes parse return null.
 */
package com.melvira.tdlogger.core.firmware

import org.json.JSONArray
import org.json.JSONObject

/**
 * 固件索引：按型号归集的版本与升级提示。
 */
data class FirmwareIndex(
    val generatedAt: String,
    val models: Map<String, FirmwareModel>,
) {
    /** 先精确、再忽略大小写取型号。 */
    fun model(name: String?): FirmwareModel? {
        // A null from FirmwareModels.base means no lookup. An exact key wins; otherwise the first
        // key equal ignoring case, in map iteration order, is used.
        val base = FirmwareModels.base(name) ?: return null
        return models[base] ?: models.entries.firstOrNull { it.key.equals(base, ignoreCase = true) }?.value
    }

    companion object {
        /** 解析索引 JSON；结构坏掉返回 null。 */
        fun parse(raw: String): FirmwareIndex? {
            // runCatching turns any JSON exception into null. Because runCatching is inline, the
            // return null inside the lambda exits parse directly.
            return runCatching {
                val root = JSONObject(raw)
                val modelsObj = root.optJSONObject("models") ?: return null
                val map = mutableMapOf<String, FirmwareModel>()
                val keys = modelsObj.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    // Entries whose value is not an object are skipped, and a missing versions
                    // array counts as empty.
                    val mo = modelsObj.optJSONObject(name) ?: continue
                    val versions = mutableListOf<FirmwareVersion>()
                    val varr = mo.optJSONArray("versions") ?: JSONArray()
                    for (i in 0 until varr.length()) {
                        val vo = varr.optJSONObject(i) ?: continue
                        readVersion(vo)?.let { versions.add(it) }
                    }
                    // A model with no valid version is dropped from the index, so model() returns
                    // null for it.
                    if (versions.isEmpty()) continue
                    val latest = mo.optString("latest")
                    // 按 publishedAt 降序
                    val sorted = versions.sortedByDescending { it.publishedAt }
                    val hints = readHints(mo.optJSONArray("hints"))
                    map[name] = FirmwareModel(name, latest, sorted, hints)
                }
                FirmwareIndex(root.optString("generatedAt"), map)
            }.getOrNull()
        }

        private fun readVersion(o: JSONObject): FirmwareVersion? {
            val version = o.optString("version").trim()
            val file = o.optString("file").trim()
            // Both version and file are required. A record missing either is skipped instead of
            // failing the whole parse.
            if (version.isEmpty() || file.isEmpty()) return null
            val size = o.optLong("size", 0)
            // The hash is stored trimmed and lowercased.
            val sha = o.optString("sha256").trim().lowercase()
            val published = o.optString("publishedAt").trim()
            val notes = readStrings(o.optJSONArray("notes"))
            val hints = readHints(o.optJSONArray("upgradeHints"))
            return FirmwareVersion(version, file, size, sha, published, notes, hints)
        }

        private fun readHints(arr: JSONArray?): List<FirmwareHint> {
            if (arr == null) return emptyList()
            val out = mutableListOf<FirmwareHint>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // when is optional. Without it, both boundaries come from
                // UpgradeHints.boundary(null). Level falls back to info when absent.
                val w = o.optJSONObject("when")
                out.add(
                    FirmwareHint(
                        level = o.optString("level", "info"),
                        title = o.optString("title"),
                        text = o.optString("text"),
                        fromBefore = UpgradeHints.boundary(w?.optString("fromBefore")),
                        toAtLeast = UpgradeHints.boundary(w?.optString("toAtLeast")),
                        before = readStrings(o.optJSONArray("before")),
                        after = readStrings(o.optJSONArray("after")),
                    ),
                )
            }
            return out
        }

        private fun readStrings(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val s = arr.optString(i)
                // Blank and whitespace-only entries are dropped. Kept strings are not trimmed.
                if (s.isNotBlank()) out.add(s)
            }
            return out
        }
    }
}
