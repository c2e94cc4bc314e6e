/*
 * Builds CSV download file names from station, device, model and IMEI values without holding any
 * state. prefix sanitizes the station and device, picks a head, and appends a bracket made by
 * bracket and imeiTail. csvFileName then joins that prefix, the sanitized table name, an optional
 * timestamp and the extension. imeiTailOfPrefix reads the tail back out of a finished prefix with
 * a regex, so it depends on the bracket format that bracket produces.
 */
package com.melvira.tdlogger.core.download

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 下载文件命名（纯函数）。
 *
 * 前缀：`<站点名>_<设备名>(<型号>_<IMEI尾号>)`
 *  → 单表：`<前缀>_<表名>.csv`。
 * 站点名/设备名/型号为空时就地省略；站点名与设备名都为空时用 `未登记_<连接名或会话>`。
 *
 * 各段先消毒（控制字符与文件名非法字符替换为 `_`）；IMEI 只取数字：
 * ≥3 位数字→取后 5 位；<3 位 → 空串。
 */
object DownloadNaming {
    const val EXTENSION = ".csv"
    const val UNREGISTERED = "未登记"

    /** 文件名非法字符：Windows 文件系统保留字符 + 通配符。 */
    private const val ILLEGAL = "\\/:*?\"<>|"

    /** IMEI 尾号：取数字后 5 位；不足 3 位数字时返回空串。 */
    fun imeiTail(imei: String?): String {
        // Non-digits are dropped before the tail is counted. For example, "86-1234" becomes
        // "861234", and takeLast(5) gives "61234"; "1234" stays "1234", while "12" has only 2
        // digits and yields "".
        val digits = (imei ?: "").filter { it.isDigit() }
        val tail = digits.takeLast(5)
        return if (tail.length >= 3) tail else ""
    }

    /**
     * 从已生成的文件前缀里再次提取 IMEI 尾号。
     * 示例：`站点X_设备A(TDL-28M_15820)` → `15820`；找不到时返回空串。
     */
    fun imeiTailOfPrefix(prefix: String): String = IMEI_TAIL_IN_PREFIX.find(prefix)?.groupValues?.get(1) ?: ""

    /** 消毒：控制字符与文件名非法字符 → `_`，整体 trim。 */
    fun sanitize(raw: String): String =
        raw.map { ch -> if (ch.isISOControl() || ch in ILLEGAL) '_' else ch }
            .joinToString("")
            .trim()

    /** 括号段：`(` 型号 `_` 尾号 `)`；两者皆空则整体省略。 */
    private fun bracket(modelLabel: String?, imei: String?): String {
        val model = sanitize(modelLabel ?: "").trim()
        val parts = buildList {
            model.ifEmpty { null }?.let(::add)
            imeiTail(imei).ifEmpty { null }?.let(::add)
        }
        // Model "TDL-28M" with tail "15820" gives "(TDL-28M_15820)"; with only the model it gives
        // "(TDL-28M)", and with only the tail it gives "(15820)".
        return if (parts.isEmpty()) "" else parts.joinToString("_").let { "($it)" }
    }

    /**
     * 文件前缀（不含 _表名）。站点与设备都有：`<站>_<设>(<型号>_<IMEI尾号>)`；
     * 仅一方有：取该方；都没有才用 `未登记_<连接名>`，连接名为空时用"会话"。
     */
    fun prefix(
        stationName: String?,
        deviceName: String?,
        modelLabel: String?,
        imei: String?,
        linkName: String? = null
    ): String {
        val station = sanitize(stationName ?: "").trim()
        val device = sanitize(deviceName ?: "").trim()
        val head = when {
            station.isNotEmpty() && device.isNotEmpty() -> "${station}_$device"
            station.isEmpty() && device.isNotEmpty() -> device
            // Reached only when the device is empty, so the station stands alone.
            station.isNotEmpty() -> station
            else -> {
                // Used only when both station and device sanitize to empty, which gives for
                // example "未登记_会话" when no link name is given.
                val link = sanitize(linkName ?: "").trim().ifEmpty { "会话" }
                "${UNREGISTERED}_$link"
            }
        }
        return head + bracket(modelLabel, imei)
    }

    /** 文件名冲突时的时间戳后缀：_yyyyMMdd-HHmmss（本地时间）。 */
    fun timestampSuffix(now: Date): String =
        "_" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)

    /** 单表名：`<前缀>_<表名>`（表名消毒，为空时用 `table`）。 */
    fun tableName(prefix: String, table: String): String {
        // A table name that is blank after trimming falls back to "table"; illegal characters such
        // as "??" become "__" and are kept.
        val t = sanitize(table).trim().ifEmpty { "table" }
        return "${prefix}_${t}"
    }

    /**
     * CSV 文件名：`<前缀>_<表名><时间戳?>.csv`；
     * conflict=true 时追加时间戳后缀，默认不带。
     */
    fun csvFileName(
        prefix: String,
        table: String,
        conflict: Boolean = false,
        now: Date = Date()
    ): String {
        // When present, the stamp sits between the table name and ".csv".
        val stamp = if (conflict) timestampSuffix(now) else ""
        return tableName(prefix, table) + stamp + EXTENSION
    }

    /**
     * Needs an underscore before the digits, so a bracket holding only the tail, like "(15820)",
     * yields "" from imeiTailOfPrefix.
     */
    private val IMEI_TAIL_IN_PREFIX = Regex("_([0-9]{3,8})\\)")
}
