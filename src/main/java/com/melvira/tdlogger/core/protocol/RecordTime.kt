package com.melvira.tdlogger.core.protocol

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 记录时间格式化。
 * - 使用本地时间戳的机型按 UTC 格式化，其他按系统默认时区；
 * - [withMillis] 为 true 时带毫秒。
 */
object RecordTime {
    private const val PATTERN = "yyyy-MM-dd HH:mm:ss"
    private const val PATTERN_MS = "yyyy-MM-dd HH:mm:ss.SSS"

    /** @param sec 秒；@param msec 毫秒（限制在 0..999）；@param localTimestamp 机型是否使用本地时间戳。
     *  @param withMillis 是否输出毫秒
     */
    fun format(sec: Long, msec: Int = 0, localTimestamp: Boolean, withMillis: Boolean = false): String {
        val sdf = SimpleDateFormat(if (withMillis) PATTERN_MS else PATTERN, Locale.US)
        // Local-timestamp devices already put local wall time in sec, so formatting in UTC shows
        // it without a second zone shift.
        sdf.timeZone = if (localTimestamp) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
        // msec is clamped: sec 1 with msec 250 gives 1250 ms, and msec 1500 adds only 999.
        return sdf.format(Date(sec * 1000L + msec.coerceIn(0, 999)))
    }

    fun format(sec: Long, msec: Int, caps: FirmwareCaps, withMillis: Boolean): String =
        format(sec, msec, caps.usesLocalTimestamp, withMillis)
}
