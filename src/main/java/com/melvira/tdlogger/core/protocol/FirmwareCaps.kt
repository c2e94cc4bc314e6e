/*
 * Derives firmware capabilities from a version string. parseCompileDate extracts the last
 * plausible six-digit yyMMdd date, tierOf compares it with two cutoff dates, and the three flags
 * read only the tier. of returns null when no date is found, while orLegacy falls back to LEGACY
 * with a null date.
 */
package com.melvira.tdlogger.core.protocol

/**
 * 固件能力（由版本号推出）。
 *
 * 版本号里带着编译日期，先把它拆出来，再按编译日期定出 [FirmwareTier]，
 * 各项能力判定都从档位得出。
 *
 * - [RAW_RECORD_SINCE]：自此编译日起为 [FirmwareTier.RAW_UNIX]。
 * - [RAW_LOCAL_TIMESTAMP_SINCE]：自此编译日起为 [FirmwareTier.RAW_LOCAL]，时间戳按本地时间。
 */
data class FirmwareCaps(
    val tier: FirmwareTier,
    /** 版本号里解析出的编译日期 `yyyyMMdd`；版本里没有可识别的日期时为 null。 */
    val compileDate: Int?,
) {
    /**
     * RAW_UNIX and RAW_LOCAL both report raw records and main file info; only LEGACY lacks them.
     */
    val hasRawRecord: Boolean get() = tier != FirmwareTier.LEGACY
    val hasMainFileInfo: Boolean get() = tier != FirmwareTier.LEGACY
    val usesLocalTimestamp: Boolean get() = tier == FirmwareTier.RAW_LOCAL

    companion object {
        /** 起 RAW 记录的版本编译日；更早为旧协议。 */
        const val RAW_RECORD_SINCE = 20260909

        /** 时间戳改为本地时间的版本编译日。 */
        const val RAW_LOCAL_TIMESTAMP_SINCE = 20260921

        /** 六位 yyMMdd 补成 yyyyMMdd 时加上的世纪基数。 */
        private const val CENTURY_BASE = 20000000

        // 六位数字，其后不能紧跟数字。
        private val SIX_DIGITS = Regex("(\\d{6})(?!\\d)")

        /**
         * 从版本号里捞编译日期 yyyyMMdd。
         * 月份在 1..12、日在 1..31 的六位数才算候选；多个候选时取最后一个。
         */
        fun parseCompileDate(text: String?): Int? {
            if (text.isNullOrBlank()) return null
            var best: Int? = null
            // In a run of eight digits such as 20260915, only the last six (260915) match because
            // of the lookahead, so a full yyyyMMdd also parses.
            for (m in SIX_DIGITS.findAll(text)) {
                val v = m.groupValues[1].toInt()
                // Month and day come from the middle and last two digits, and the year digits are
                // not checked; for example, 260915 gives mm 9, dd 15 and date 20260915.
                val mm = v / 100 % 100
                val dd = v % 100
                if (mm in 1..12 && dd in 1..31) {
                    // Each later valid candidate overwrites the earlier one, so the last one in
                    // the string wins.
                    best = CENTURY_BASE + v
                }
            }
            return best
        }

        /** 按版本号定级；读不出编译日期则 `null`。 */
        fun of(osVersion: String?): FirmwareCaps? {
            val date = parseCompileDate(osVersion) ?: return null
            return FirmwareCaps(tierOf(date), date)
        }

        /** 读不出版本的兜底：按最保守的旧协议走。 */
        fun orLegacy(osVersion: String?): FirmwareCaps =
            of(osVersion) ?: FirmwareCaps(FirmwareTier.LEGACY, null)

        /** 编译日期 → 固件档位。 */
        fun tierOf(compileDate: Int): FirmwareTier = when {
            // Example: 20260915 is at least 20260909 but below 20260921, so it maps to RAW_UNIX.
            compileDate < RAW_RECORD_SINCE -> FirmwareTier.LEGACY
            compileDate < RAW_LOCAL_TIMESTAMP_SINCE -> FirmwareTier.RAW_UNIX
            else -> FirmwareTier.RAW_LOCAL
        }
    }
}
