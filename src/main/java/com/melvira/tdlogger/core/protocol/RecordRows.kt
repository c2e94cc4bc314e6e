/*
 * Splits each text line with Csv.split and keeps only rows that pass a shape check: a leading
 * date-time, three or more fields that are all numbers, or two digit-bearing leading fields
 * followed by numbers. A line that comes back as a single field containing commas is split again
 * on plain commas before it is checked.
 */
package com.melvira.tdlogger.core.protocol


/**
 * 判断一行拆分后的字段像不像一行「记录」，用来只留真记录、滤掉其他回显行。
 */
object RecordRows {
    // 行首的日期时间
    private val TIME = Regex("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}[ T]\\d{1,2}:\\d{2}:\\d{2}")
    /**
     * Accepts an optional minus, digits, an optional fraction and an optional exponent, so
     * "-1.5e3" matches but "+2" and ".5" do not.
     */
    private val NUMBER = Regex("^-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?$")

    fun looksLikeRecord(cells: List<String>): Boolean {
        // A single field never counts as a record, even when it holds a timestamp.
        if (cells.size < 2) return false
        // 首字段带时间的就是记录。
        if (TIME.containsMatchIn(cells[0].trim().trim('"'))) return true
        // 至少三个字段且全是数字的行也算记录。
        if (cells.size >= 3 && cells.all { NUMBER.matches(it.trim()) }) return true
        // 前两个字段含数字、其余字段全是数字的行也算记录。
        return cells.size >= 3 && cells[0].any(Char::isDigit) && cells[1].any(Char::isDigit) &&
            cells.drop(2).all { NUMBER.matches(it.trim()) }
    }

    /**
     * 把各行拆成字段，只留下通过 [looksLikeRecord] 的行。
     */
    fun parse(lines: List<String>): List<List<String>> {
        val out = mutableListOf<List<String>>()
        for (line in lines) {
            val row = Csv.split(line)
            when {
                looksLikeRecord(row) -> out += row
                // 整行被当成一个字段时，按逗号重新拆开再判断。
                row.size == 1 && row[0].contains(',') -> {
                    val pieces = row[0].split(',').map { it.trim() }
                    if (looksLikeRecord(pieces)) out += pieces
                }
            }
        }
        return out
    }
}
