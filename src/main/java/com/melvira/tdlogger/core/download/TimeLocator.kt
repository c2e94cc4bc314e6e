package com.melvira.tdlogger.core.download

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * 按时间找记录号：记录号 [minRec]..[maxRec] 的时间随记录号递增，逐条读时间（[readTime]）做二分。
 * [minMs]/[maxMs] 为两端记录的时间（已知时省去读取并用于判断是否越界）；读不出时间的记录让搜索提前停下，
 * 结果带上剩余的不确定条数。
 */
class TimeLocator(
    private val minRec: Int,
    private val maxRec: Int,
    private val minMs: Long?,
    private val maxMs: Long?,
    private val readTime: suspend (Int) -> String?,
    private val log: (String) -> Unit,
) {
    /** 时间 ≥ [ms] 的第一条记录；整段都早于 [ms] 时为 null。 */
    suspend fun firstAtOrAfter(ms: Long): LocateResult? {
        if (minMs != null && ms <= minMs) return LocateResult(minRec, 0, true)
        if (maxMs != null && ms > maxMs) return null
        // 不变式：hi 的时间 ≥ ms；lo 之前的记录都早于 ms。
        var lo = minRec
        var hi = maxRec
        var reads = 0
        while (lo < hi) {
            val mid = lo + (hi - lo) / 2
            val t = timeOf(mid) ?: return unsure(hi, hi - lo, mid)
            if (++reads > MAX_READS) return unsure(hi, hi - lo, mid)
            if (t >= ms) hi = mid else lo = mid + 1
        }
        if (maxMs == null && (timeOf(hi) ?: return unsure(hi, 0, hi)) < ms) return null
        return LocateResult(hi, 0, true)
    }

    /** 时间 ≤ [ms] 的最后一条记录；整段都晚于 [ms] 时为 null。 */
    suspend fun lastAtOrBefore(ms: Long): LocateResult? {
        if (maxMs != null && ms >= maxMs) return LocateResult(maxRec, 0, true)
        if (minMs != null && ms < minMs) return null
        // 不变式：lo 的时间 ≤ ms；hi 之后的记录都晚于 ms。
        var lo = minRec
        var hi = maxRec
        var reads = 0
        while (lo < hi) {
            val mid = hi - (hi - lo) / 2
            val t = timeOf(mid) ?: return unsure(lo, hi - lo, mid)
            if (++reads > MAX_READS) return unsure(lo, hi - lo, mid)
            if (t <= ms) lo = mid else hi = mid - 1
        }
        if (minMs == null && (timeOf(lo) ?: return unsure(lo, 0, lo)) > ms) return null
        return LocateResult(lo, 0, true)
    }

    private suspend fun timeOf(record: Int): Long? = parseWallClock(readTime(record))

    private fun unsure(record: Int, uncertainty: Int, at: Int): LocateResult {
        log("记录 $at 的时间读不出或读取次数已达上限，按 $record 取（可能差 $uncertainty 条）")
        return LocateResult(record, uncertainty, false)
    }

    companion object {
        private const val MAX_READS = 40

        /**
         * 设备与输入框里的墙上时间 `yyyy-MM-dd HH:mm[:ss[.SSS]]` → 毫秒；两边按同一时区（UTC）换算，只用于比较。
         */
        fun parseWallClock(text: String?): Long? {
            val s = text?.trim()?.trim('"')?.trim() ?: return null
            for (pattern in PATTERNS) {
                val fmt = SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }
                val pos = ParsePosition(0)
                val date = fmt.parse(s, pos) ?: continue
                if (pos.index == s.length) return date.time
            }
            return null
        }

        private val PATTERNS = listOf("yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
    }
}
