/*
 * An upgrade notice with its level, text, before/after to-do lists and optional version
 * boundaries; critical matches the level ignoring case, and hasBoundary needs either boundary set.
 */
package com.melvira.tdlogger.core.firmware

/** 在指定固件边界之间升级时的提示与操作清单。 */
data class FirmwareHint(
    val level: String,          // 如 "critical"、"info"
    val title: String,
    val text: String,
    /** 源固件早于此版本；null 表示不限。 */
    val fromBefore: Int?,
    /** 目标固件至少为此版本；null 表示不限。 */
    val toAtLeast: Int?,
    val before: List<String>,   // 升级前事项
    val after: List<String>,    // 升级后事项
) {
    val critical: Boolean get() = level.equals("critical", ignoreCase = true)
    val hasBoundary: Boolean get() = fromBefore != null || toAtLeast != null
}
