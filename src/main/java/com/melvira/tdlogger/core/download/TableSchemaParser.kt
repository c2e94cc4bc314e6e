/*
 * Turns the pieces of a device's table response (header cells, data type names and a record
 * length) into a decodable TableSchema, or into a SchemaResult.Fail with a readable reason. build
 * first requires the first two header cells to be TIMESTAMP and RECORD, then lines the type list
 * up with the remaining variable cells by position and splits each variable cell into label, unit
 * and storage through parseCell, unitOf and storageOf. Finally it takes the given record length or
 * adds one up from the type sizes. The object holds no state beyond its regexes and length limits.
 */
package com.melvira.tdlogger.core.download

import java.util.Locale

/**
 * 从设备的 `table=` 响应里，把 数据表 / 字段 / 数据类型 / 记录字节长度 拼成一张可解码的 [TableSchema]。
 *
 * 表头与数据类型按**物理位置**对齐：[Column] 负责可读表头，数据类型是解码依据。
 * 任何对不齐都直接判定失败 —— 宁可不下，不能错下。
 *
 * 只依赖标准库，不碰 Android。
 */
object TableSchemaParser {

    // 语法与单位长度上限
    private val BRACKETS = Regex("""^([^()]*)\(([^()]*)\)(.*)$""")
    /**
     * Accepts letters plus a few unit symbols only, such as "mV", "%" or "W/m²"; any digit or
     * space makes it fail.
     */
    private val ASCII_UNIT = Regex("""^[A-Za-z%°℃µμΩ/·²³]+$""")
    private val CJK_UNIT = Regex("""[\u4e00-\u9fff]""")
    private const val MAX_UNIT_LEN = 6
    // 含中文的单位更短，上限 4 个字符
    private const val MAX_CJK_UNIT_LEN = 4

    // 存储方式后缀；这些词不当作单位
    private val STORAGE_WORDS = setOf("smp", "avg", "max", "min", "tot")
    /**
     * The suffix must follow an underscore at the very end, so "AirT_Avg" matches and "AvgT" does
     * not.
     */
    private val STORAGE_SUFFIX = Regex("_(Smp|Avg|Max|Min|Tot)$", RegexOption.IGNORE_CASE)

    /** 从字段名里取存储后缀（首字母大写）；没有视作 Smp。 */
    private fun storageOf(variable: String): String {
        // Only the first letter is raised, so "t_avg" gives "Avg" while "t_AVG" gives "AVG".
        val match = STORAGE_SUFFIX.find(variable.trim()) ?: return "Smp"
        val word = match.groupValues[1]
        return word.replaceFirstChar { it.uppercase() }
    }

    /**
     * 把一格表头切成 变量 / 单位 / 存储方式。
     *
     * <ul>
     *   <li>无括号：整格就是变量名，单位为空；</li>
     *   <li>括号里全是数字：`名字(数字)` 整体当变量名，单位取括号后的部分；</li>
     *   <li>括号里是 `变量 单位`：括号前的文字（若有）作列名，单位先看括号内、再看括号后，存储方式按括号内的变量名取。</li>
     * </ul>
     */
    fun parseCell(cell: String): Column {
        val t = cell.trim()
        // Splits the cell at its first bracket pair, which must hold no nested brackets; anything
        // after the closing bracket, brackets included, goes to the suffix.
        val m = BRACKETS.find(t)
            ?: return Column(t, "", storageOf(t))
        val prefix = m.groupValues[1].trim()
        val inside = m.groupValues[2].trim()
        val suffix = m.groupValues[3].trim()

        // 括号里全是数字：连括号一起作为变量名
        if (inside.isNotEmpty() && inside.all { it.isDigit() }) return Column(
            "$prefix($inside)", unitOf(suffix), storageOf(prefix)
        )

        // For example "气温(AirT_Avg ℃)" gives label 气温, unit ℃ and storage Avg, while "(AirT_Avg)
        // degC" finds no inner unit, takes degC from the suffix and uses AirT_Avg as the label.
        val words = inside.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val innerName = words.firstOrNull() ?: ""
        val innerUnit = words.drop(1).joinToString(" ").trim()
        // With empty brackets the name falls back to the prefix, or to the whole trimmed cell when
        // there is no prefix either.
        val name = if (innerName.isNotEmpty()) innerName else prefix.ifEmpty { t }
        val label = if (innerName.isNotEmpty()) prefix else ""
        val unit = unitOf(innerUnit).ifEmpty { unitOf(suffix) }
        return Column(label.ifBlank { name }, unit, storageOf(name))
    }

    // 包含中文视作单位；字母/希腊/或单位符视作单位
    private fun unitOf(raw: String): String {
        val s = raw.trim()
        // Length is checked before the CJK test, so any unit over 6 characters is dropped whatever
        // its script.
        if (s.isEmpty() || s.length > MAX_UNIT_LEN) return ""
        if (s.any { it.isWhitespace() }) return ""
        // A storage word such as "Avg" written where a unit would go is not taken as a unit.
        if (s.lowercase() in STORAGE_WORDS) return ""
        if (ASCII_UNIT.matches(s)) return s
        if (CJK_UNIT.containsMatchIn(s) && s.length <= MAX_CJK_UNIT_LEN) {
            // A CJK unit with a digit in it, for example "2米", is rejected.
            if (s.any { it.isDigit() }) return ""
            return s
        }
        return ""
    }

    /** 记录头字段的数据类型（CRC16/MSec/Sec/Long），不对应任何变量。 */
    private fun isHeaderType(type: String): Boolean =
        type.substringBefore('(').trim().lowercase(Locale.ROOT) in setOf("crc16", "msec", "sec", "long")

    /**
     * 数据类型按**物理位置**跟表头对齐，不能只看个数相等。
     *
     * <ul>
     *   <li>个数与表头一致 → 去掉前两格（TIMESTAMP / RECORD）；</li>
     *   <li>数据类型更多 → 跳过打头的记录头类型，再取变量个数；</li>
     *   <li>数据类型更少 → 对不上，**不硬解**。</li>
     * </ul>
     *
     * 没给出合理的记录长度（小于 12）时，按 12 字节记录头加各数据类型长度累加。
     */
    fun build(
        table: String,
        header: List<String>,
        types: List<String>,
        recordLength: Int,
        msOption: Boolean,
    ): SchemaResult {
        // Blank cells are dropped before positions are counted, so every index below refers to
        // non-blank cells only.
        val names = header.map { it.trim() }.filter { it.isNotEmpty() }
        if (names.size < 2) return SchemaResult.Fail("表头为空或只有 $table 的字面量")
        // 前两列必须是 TIMESTAMP / RECORD，否则视为响应被截断或串台
        if (!names[0].equals("TIMESTAMP", ignoreCase = true) || !names[1].equals("RECORD", ignoreCase = true)) {
            return SchemaResult.Fail("表头前两列是「${names[0]}」「${names[1]}」，不是 TIMESTAMP / RECORD —— 这条响应大概被截断或串台了，不能拿它解数据")
        }

        val typeNames = types.map { it.trim() }.filter { it.isNotEmpty() }
        // With a header of TIMESTAMP, RECORD and no variables, nVars is 0 and dtypes ends up
        // empty, which still passes the check below.
        val nVars = names.size - 2
        // 对齐：多则跳过打头的记录头类型；少则无法构建
        val dtypes: List<String> = when {
            // Extra types are the record-header ones. For example, 4 header cells with types
            // CRC16, MSec, Sec, Long, FP2, FP2 give FP2, FP2. At most the extra ones are skipped, so
            // a first variable of type Long or Sec stays.
            typeNames.size > names.size ->
                typeNames.drop(typeNames.takeWhile { isHeaderType(it) }.size.coerceAtMost(typeNames.size - nVars)).take(nVars)
            // Equal counts mean the first two types belong to TIMESTAMP and RECORD.
            typeNames.size == names.size -> typeNames.drop(2)  // 最理想
            else -> emptyList()
        }
        // The first two columns get fixed labels whatever case the device used.
        val columns = names.mapIndexed { i, raw ->
            when (i) {
                0 -> Column("TIMESTAMP", "", "")
                1 -> Column("RECORD", "", "")
                else -> parseCell(raw)
            }
        }
        // 逐字段核对，不符就别拿它解数据
        if (names.size > 2 && dtypes.size != names.size - 2) {
            return SchemaResult.Fail(
                "表头 ${names.size} 列（变量 ${names.size - 2} 个），数据类型只解出 ${dtypes.size} 个" +
                    "（设备回了 ${typeNames.size} 个）；datatype 应是整条记录的字段清单 —— CRC16/MSec/Sec/Long 再加每个变量，" +
                    "对不上就不能解，硬解会让数值整体错位"
            )
        }

        // A given length below 12 counts as not given.
        val recLen = if (recordLength >= 12) {
            recordLength
        } else {
            // 按数据类型长度累加；认不出的类型就停，算出假数比没有更糟
            var sum = 12
            // For dtypes FP2, FP2 the length is 12 plus the two sizes from RecordTypes.sizeOf; a
            // null size stops the build.
            for (t in dtypes) sum += RecordTypes.sizeOf(t)
                ?: return SchemaResult.Fail("不认识的数据类型「$t」")
            sum
        }
        if (recLen < 12) return SchemaResult.Fail("记录长度 $recLen 字节不合理（记录头本身就要 12 字节）")

        // msOption is passed through unchanged.
        return SchemaResult.Ok(TableSchema(table, columns, dtypes, recLen, msOption))
    }
}
