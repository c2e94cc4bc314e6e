package com.melvira.tdlogger.core.datafile

import kotlin.math.sqrt

/**
 * Detection and statistics for CSV data — pure, no Android dependencies.
 *
 * The distinction that matters for log reading:
 *
 *   - A **missing/blank reading** ([ColumnStats.blank]) is an empty cell.
 *   - A **broken value** ([ColumnStats.invalid]) is a non-blank cell that
 *     parsed as no number: things like `NaN`, `??`, `ERR`, `Inf`, `#N/A`.
 *
 * The two are counted separately.
 */
object DataFileStats {

    private val NUMBER = Regex("^[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")

    /**
     * The number in [raw], or `null` when it isn't one.
     *
     * Tries the whole cell first, then the first match of [NUMBER].
     * Infinite and NaN results count as no number.
     */
    fun number(raw: String?): Double? {
        val s = raw.orEmpty()
            .trim()
            .trim('"', '\'')
            .trim()
        if (s.isEmpty()) return null

        s.toDoubleOrNull()?.let { d ->
            return if (d.isFinite()) d else null
        }

        val d = NUMBER.find(s)?.value?.toDoubleOrNull()
        return d?.takeIf { it.isFinite() }
    }

    /**
     * True for a cell that exists (not blank) and is not a number either —
     * a corrupted or spurious value rather than a missed reading.
     *
     * A cell that doesn't even begin like a number counts as broken too:
     * `NS`, `HC`, `open`.
     */
    fun looksBroken(raw: String?): Boolean {
        val s = raw.orEmpty().trim().trim('"', '\'').trim()
        if (s.isEmpty()) return false
        if (s[0] !in "-+.0123456789") return true
        return number(s) == null
    }

    /**
     * Statistics for every data column in [file] (from column index 2 on),
     * in column order.
     */
    fun columns(file: CsvDataFile): List<ColumnStats> {
        return (2 until file.columns).map { col ->
            val parsed = ArrayList<Double>(file.rows.size)
            var missing = 0
            var broken = 0

            for (row in file.rows) {
                val cell = row.getOrNull(col).orEmpty().trim()
                when {
                    cell.isEmpty() -> missing++
                    else -> when (val n = number(cell)) {
                        null -> broken++
                        else -> parsed.add(n)
                    }
                }
            }

            val sorted = parsed.toDoubleArray()
            sorted.sort()

            ColumnStats(
                name = file.nameAt(col),
                unit = file.unitAt(col),
                samples = parsed.size,
                blank = missing,
                invalid = broken,
                min = parsed.minOrNull(),
                max = parsed.maxOrNull(),
                mean = if (parsed.isEmpty()) null
                    else parsed.sum() / parsed.size,
                median = median(sorted),
                std = stdev(parsed),
            )
        }
    }

    private fun median(sorted: DoubleArray): Double? {
        if (sorted.isEmpty()) return null
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 1) sorted[mid]
        else (sorted[mid - 1] + sorted[mid]) / 2.0
    }

    /** Sample standard deviation — `null` when there is no spread to measure. */
    private fun stdev(values: List<Double>): Double? {
        if (values.size < 2) return null
        val mean = values.sum() / values.size
        var squares = 0.0
        for (value in values) {
            val d = value - mean
            squares += d * d
        }
        return sqrt(squares / (values.size - 1))
    }
}
