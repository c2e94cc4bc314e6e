/*
 * Splits one CSV line into trimmed fields in a single pass, using a quoted flag. Quote characters
 * toggle the flag and are never copied, except for a doubled quote inside quotes.
 */
package com.melvira.tdlogger.core.protocol

/**
 * RFC-4180 风格的 CSV 行拆分。
 *
 * 规则：
 * - 逗号在双引号外才是分隔符；双引号内的逗号属于字段内容
 * - 引号内的 `""` 是字段内的一个字面双引号
 * - 每个字段做 trim
 */
object Csv {

    fun split(line: String): List<String> {
        val out  = ArrayList<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, a doubled quote appends one literal quote and skips the second,
                // so `"a""b"` yields `a"b`.
                c == '"' && quoted && i + 1 < line.length && line[i + 1] == '"' -> {
                    cell.append('"'); i += 1
                }
                c == '"' -> quoted = !quoted
                c == ',' && !quoted -> { out.add(cell.toString().trim()); cell.clear() }
                else -> cell.append(c)
            }
            i += 1
        }
        // The last field is added after the loop, so an empty line gives one empty field and `a,`
        // gives two.
        out.add(cell.toString().trim())
        return out
    }
}
