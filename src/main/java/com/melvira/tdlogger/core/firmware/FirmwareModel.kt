/*
 * Holds one model's versions, newest first, and resolves a user token to one of them.
 */
package com.melvira.tdlogger.core.firmware

/** 单个设备型号的版本集合。 */
data class FirmwareModel(
    val name: String,              // 型号名
    val latest: String,            // 最新版本号
    val versions: List<FirmwareVersion>, // 按 publishedAt 降序
    val hints: List<FirmwareHint>, // 该型号的升级提示
) {
    /**
     * Exact, case-sensitive match, unlike matches.
     */
    fun version(value: String): FirmwareVersion? = versions.firstOrNull { it.version == value }

    /** 按版本号匹配：先精确，再按 versionOf 匹配，最后按包含关系匹配（均忽略大小写）。 */
    @Suppress("ReturnCount")
    fun matches(token: String?): FirmwareVersion? {
        if (token.isNullOrBlank()) return null
        // Three passes run in order: exact, versionOf form, then substring, all ignoring case. The
        // first hit in list order wins, so token 1.2 with no exact match picks the newer of 1.2.5
        // and 1.2.0.
        versions.firstOrNull { it.version.equals(token, ignoreCase = true) }?.let { return it }
        // 其次按 versionOf 的结果匹配
        versions.firstOrNull { FirmwareModels.versionOf(it.version).equals(token, ignoreCase = true) }?.let { return it }
        return versions.firstOrNull { it.version.contains(token, ignoreCase = true) }
    }
}
