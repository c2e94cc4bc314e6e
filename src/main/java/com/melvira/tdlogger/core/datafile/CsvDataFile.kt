/*
 * Reads a delimited logger data file line by line, keeping a sliding window of up to eight header
 * lines and at most maxRows data rows while still counting every data line. read splits each
 * non-blank line with Csv.split and tests it with isDataLine until the first data line appears.
 * From then on it appends rows and counts timestamps that sort before the previous one. assemble
 * then takes meta, names, units and storages from the header window and collects the warning
 * notes. The data class offers index-safe accessors that fall back to empty strings or placeholder
 * column names.
 */
package com.melvira.tdlogger.core.datafile

import com.melvira.tdlogger.core.protocol.Csv
import java.io.File
import java.io.Reader

/**
 * 解析好的 CSV 数据文件。读取时逐行流式处理：整个大文件不进内存。
 *
 *  - [meta]：首行"CSV,站点:...,表:...,..."拆成的键值（站点/表名也在其中），
 *    解析不出来时为空列表——[notes] 里会给出提示
 *  - [names]：列名；其后一行是单位行（存 [units]）
 *  - [storages]：第三行是存储方式（Smp/Avg/Max…）时存这里
 *  - [rows]：最多 [MAX_ROWS] 行原始字符串，超出的只计数
 *  - [dataLineCount]：整份文件的数据行数（含没载入的）
 *  - [notes]：解析时发现的异常（缺元信息/无数据/截断/列对不齐/时间倒退）——
 *    大文件不全部读，统计和图表只按载入的部分算，这些提示让人知道边界
 */
data class CsvDataFile(
    val fileName: String,
    val meta: List<MetaCell>,
    val names: List<String>,
    val units: List<String>,
    val storages: List<String>,
    val rows: List<List<String>>,
    val dataLineCount: Int,
    val notes: List<String> = emptyList(),
) {
    /**
     * Widest of the header and the loaded rows: with 5 names and one row of 7 cells this is 7, and
     * it is 0 when both are empty.
     */
    val columns: Int = maxOf(names.size, rows.maxOfOrNull { it.size } ?: 0)

    /**
     * Only true when lines were counted after the row cap was reached.
     */
    val truncated: Boolean get() = dataLineCount > rows.size

    /** 图表降采样步长：最多画 3000 点 */
    val chartStep: Int get() =
        if (rows.size <= CHART_MAX_POINTS) 1 else (rows.size + CHART_MAX_POINTS - 1) / CHART_MAX_POINTS

    /**
     * The first matching key wins, and a missing key gives "".
     */
    fun metaValue(key: String): String =
        meta.firstOrNull { it.key == key }?.value.orEmpty()

    val table: String get() = metaValue("表")

    /**
     * Missing or blank names become 1-based placeholders, so col 0 gives "列 1".
     */
    fun nameAt(col: Int): String =
        names.getOrNull(col)?.trim().orEmpty().ifEmpty { "列 ${col + 1}" }

    fun unitAt(col: Int): String = units.getOrNull(col)?.trim().orEmpty()

    fun storageAt(col: Int): String = storages.getOrNull(col)?.trim().orEmpty()

    /**
     * A short row yields "" for absent cells, so ragged rows display as blanks.
     */
    fun cell(row: List<String>, col: Int): String = row.getOrNull(col).orEmpty()

    companion object {
        const val MAX_ROWS = 50_000
        const val CHART_MAX_POINTS = 3_000

        /** 从文件流式读取（内部关闭 reader，调用方不用管） */
        fun read(file: File, maxRows: Int = MAX_ROWS): CsvDataFile =
            file.bufferedReader(Charsets.UTF_8).use { read(it, file.name, maxRows) }

        fun read(reader: Reader, fileName: String, maxRows: Int = MAX_ROWS): CsvDataFile {
            val rows = ArrayList<List<String>>()
            val head = ArrayList<List<String>>()   // 在找到首行数据之前缓存头部行
            var total = 0
            var dataStarted = false
            var first = true
            var backwards = 0      // 时间倒退的行数
            var previousTime: String? = null
            reader.buffered().forEachLine { line ->
                // BOM 只在首行去掉
                val text = (if (first) line.removePrefix("\uFEFF") else line).trimEnd('\r')
                first = false
                if (text.isBlank()) return@forEachLine
                // 已经载入够了：后面只数条数（按载入部分做图，计数取全量）
                if (dataStarted && rows.size >= maxRows) { total++; return@forEachLine }
                val cells = Csv.split(text)
                // Only lines before the first data line can be header lines. After that, any line,
                // even one that looks like a header, is stored as a row.
                if (!dataStarted && !isDataLine(cells)) {
                    head.add(cells)
                    // 给元信息/表/存储方式这几行留位置，但别把整个文件攒进内存
                    if (head.size > 8) head.removeAt(0)
                    return@forEachLine
                }
                dataStarted = true
                total++
                rows.add(cells)
                val t = cells.getOrNull(0)?.trim().orEmpty()
                // Plain string comparison: with a previous "18:06:00" and a current "18:05:59",
                // backwards grows by one. A blank time is not counted but still becomes
                // previousTime, and no later value is less than "".
                previousTime?.let { if (t.isNotEmpty() && t < it) backwards++ }
                previousTime = t
            }
            return assemble(fileName, head, rows, total, backwards)
        }

        /** 数据行：第 1 格像日期或时刻、第 2 格是整数（记录号）。 */
        fun isDataLine(cells: List<String>): Boolean {
            // For example, "18:06:00","12" passes, while "TIMESTAMP","RECORD" fails the time test.
            if (cells.size < 2) return false
            if (!looksLikeTime(cells[0])) return false
            return cells[1].trim().toIntOrNull() != null
        }

        private fun looksLikeTime(raw: String): Boolean {
            val s = raw.trim().trimStart('"', ' ')
            return when {
                // Four digits followed by '-' mark a date prefix.
                s.length >= 5 && s[0].isDigit() && s[1].isDigit() && s[2].isDigit() &&
                    s[3].isDigit() && s[4] == '-' -> true      // 日期开头："yyyy-MM-dd HH:mm:ss"
                else -> {
                    // One or two digits, ':' and two more digits. In "8:05", i ends at 1 and s[1]
                    // is ':'. In "18:06:00", i ends at 2.
                    var i = 0
                    while (i < s.length && i < 2 && s[i].isDigit()) i++
                    i in 1..2 && i + 2 < s.length && s[i] == ':' && s[i + 1].isDigit() && s[i + 2].isDigit()
                }                                               // 时刻 "18:06:00"
            }
        }

        private val STORAGE_WORDS = setOf("smp", "avg", "max", "min", "tot")

        private fun isMetaLine(cells: List<String>): Boolean =
            cells.isNotEmpty() &&
                (cells[0].trim().equals("CSV", ignoreCase = true) ||
                    cells.any { it.trim().startsWith("站点:") || it.trim().startsWith("表:") })

        private fun isStorageLine(cells: List<String>): Boolean {
            val meaningful = cells.map { it.trim() }.filter { it.isNotEmpty() }
            // Every non-blank cell must be a storage word. An all-blank line does not qualify.
            return meaningful.isNotEmpty() && meaningful.all { it.lowercase() in STORAGE_WORDS }
        }

        private fun assemble(
            fileName: String,
            head: List<List<String>>,
            rows: List<List<String>>,
            total: Int,
            backwards: Int,
        ): CsvDataFile {
            val unexpected = ArrayList<String>()
            val meta: List<MetaCell> =
                if (head.isNotEmpty() && isMetaLine(head[0])) parseMeta(head[0]) else emptyList()
            // If head[0] is a meta line that parses to nothing (only "CSV"), it stays in afterMeta
            // and may be taken as a header line.
            val afterMeta: List<List<String>> = if (meta.isNotEmpty()) head.drop(1) else head
            var names: List<String> = emptyList()
            var units: List<String> = emptyList()
            var storages: List<String> = emptyList()
            if (afterMeta.isNotEmpty()) when {
                // Headers come from the lines just above the data. With four lines ending in a
                // storage line, names is index 1 and index 0 is ignored.
                afterMeta.size >= 3 && isStorageLine(afterMeta[afterMeta.size - 1]) -> {
                    names = afterMeta[afterMeta.size - 3]
                    units = afterMeta[afterMeta.size - 2]
                    storages = afterMeta[afterMeta.size - 1]
                }
                afterMeta.size >= 2 -> {          // 列名行 + 单位行
                    names = afterMeta[afterMeta.size - 2]
                    units = afterMeta[afterMeta.size - 1]
                }
                else -> names = afterMeta[0]      // 头部一行紧跟数据：它就是列名
            }
            // Placeholder names follow the width of the first loaded row.
            if (names.isEmpty() && rows.isNotEmpty()) {
                names = List(rows[0].size) { "列 ${it + 1}" }
                unexpected.add("文件里没有表头行，列名按下标临时编号。")
            }

            if (meta.isEmpty()) unexpected.add("文件缺少首行元信息（站点 / 设备 / 表名），可能由其他软件导出。")
            if (total == 0) unexpected.add("整份文件里没有一条数据行。")
            if (total > rows.size) unexpected.add("文件共 ${total} 条数据，界面只载入前 ${rows.size} 条（统计也按这一部分算）。")
            val width = names.size
            // Rows are compared with the header width, so a 5-column header with one 4-cell row
            // reports 1 mismatched row.
            if (width > 0 && rows.count { it.size != width } > 0) {
                unexpected.add("有 ${rows.count { it.size != width }} 行列数与表头（${width} 列）对不上，缺的格子按空值显示。")
            }
            if (backwards > 0) unexpected.add("有 $backwards 处时间比上一条早（图形仍按文件顺序画，不重排）。")

            return CsvDataFile(fileName, meta, names, units, storages, rows, total, unexpected)
        }

        /** "CSV","站点:A","设备:B","程序:C","签名:D" → 键值；无冒号的元素作键、值为空 */
        private fun parseMeta(cells: List<String>): List<MetaCell> =
            cells.drop(1).mapNotNull { cell ->
                val c = cell.trim()
                when {
                    c.isEmpty() -> null
                    else -> {
                        val idx = c.indexOf(':')
                        // With no colon, or a colon at index 0, the whole text becomes the key.
                        // For example, "站点:A" gives key "站点" and value "A".
                        if (idx <= 0) MetaCell(c, "")
                        else MetaCell(c.take(idx).trim(), c.substring(idx + 1).trim())
                    }
                }
            }
    }
}
