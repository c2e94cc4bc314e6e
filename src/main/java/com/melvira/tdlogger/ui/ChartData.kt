/*
 * Turns a RecordTable of CSV text into chart columns: cell 0 of each row is a label, cell 1 a
 * record number, and cells from index 2 on are numeric series. from does the conversion with clean
 * and number, then passes the record numbers to typicalGapOf for recordGap.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.CollectorClient

/** CSV → 可画数据：提取列名/数值，容忍奇怪字符 */
internal class ChartData(
    val rows: Int,
    val labels: List<String>,                      // 第 0 列
    val records: List<Int?>,                       // 第 1 列解析出的记录号
    val series: List<ChartColumn>,                  // 各数据列
    val recordGap: Int = 1,
) {
    companion object {
        fun from(table: CollectorClient.RecordTable): ChartData {
            // When the header has two or fewer names, names come from the first row's width; a
            // 5-cell row gives "列 3", "列 4" and "列 5".
            val cols = if (table.header.size > 2) table.header.drop(2).map { clean(it) }
            else (0 until maxOf(0, (table.rows.firstOrNull()?.size ?: 0) - 2)).map { "列 ${it + 3}" }
            // Rows shorter than the column count yield null through getOrNull.
            val series = cols.mapIndexed { i, name ->
                ChartColumn(name, table.rows.map { row -> number(row.getOrNull(i + 2)) })
            }
            val rec = table.rows.map { clean(it.getOrNull(1)).toIntOrNull() }
            return ChartData(table.rows.size, table.rows.map { clean(it.getOrNull(0)) }, rec, series, typicalGapOf(rec))
        }

        /**
         * Trims whitespace, then quotes, then whitespace again, so ` "12" ` becomes `12`.
         */
        private fun clean(raw: String?): String = (raw ?: "").trim().trim('"').trim()

        fun number(raw: String?): Double? {
            val s = clean(raw); if (s.isEmpty()) return null
            // A string that parses to NaN or infinity returns null right away, without trying the
            // regex fallback.
            s.toDoubleOrNull()?.let { return it.takeIf { d -> d.isFinite() } }
            // For example, "23.5°C" fails a whole-string parse, and the regex then extracts 23.5.
            val f = NUM.find(s)?.value?.toDoubleOrNull()
            return f?.takeIf { it.isFinite() }
        }

        // 整串无法解析时，取其中第一个数字段
        private val NUM = Regex("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")
    }
}

/** 一列数据：列名与逐行数值（非数值为 null）。 */
internal class ChartColumn(val name: String, val values: List<Double?>)
