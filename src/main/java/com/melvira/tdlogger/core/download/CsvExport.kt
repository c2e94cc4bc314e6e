/*
 * Builds CSV text in memory, with no file access. headerBlock makes a BOM followed by four lines:
 * metadata, column names, units and storage keys. dataBlock makes one line per record, and
 * document joins the two. Header fields are all quoted. In data lines only the time text is
 * quoted; the record number and the values are written as they are. CsvFileWriter strips the text
 * BOM from the header and writes a byte BOM of its own.
 */
package com.melvira.tdlogger.core.download

import com.melvira.tdlogger.core.protocol.FirmwareCaps

/**
 * CSV 文本生成（纯计算，无 IO）。
 * 第1行 元信息（首部 BOM） / 第2行 列名 / 第3行 单位 / 第4行 存储顺序 → 数据行（时间列用 timeText）。
 * 表头字段逐个加引号 + 内部 " 双写。
 */
object CsvExport {
    /**
     * In UTF-8 this character encodes to the three bytes EF BB BF, which are the bytes
     * CsvFileWriter checks for and writes.
     */
    const val BOM = "\uFEFF"

    fun metaLine(meta: CsvMeta, table: String): String = listOf(
        "CSV", "站点:${meta.site}", "设备:${meta.device}", "型号:${meta.model}", "IMEI:${meta.imei}",
        "固件:${meta.firmware}", "主程序:${meta.program}", "长度:${meta.programLength}", "校验:${meta.programCrc}", "表:$table"
    ).joinToString(",") { quoted(it) }

    fun nameLine(schema: TableSchema) = schema.columns.joinToString(",") { quoted(it.name) }
    fun unitLine(schema: TableSchema) = schema.columns.joinToString(",") { quoted(it.unit) }
    fun storageLine(schema: TableSchema) = schema.columns.joinToString(",") { quoted(it.storage) }

    /** 一条记录 → 一行（时间列由 timeText+msOption 定）。 */
    fun dataLine(record: RawRecord, schema: TableSchema, caps: FirmwareCaps): String = buildString {
        // The field order is time text, then record number, then each value in record order.
        append(quoted(record.timeText(caps, schema.msOption)))
        append(','); append(record.recordNo)
        for (v in record.values) { append(','); append(v) }
    }

    /** 首部块（BOM+元信息+三行表头，各带行尾换行）。 */
    fun headerBlock(meta: CsvMeta, schema: TableSchema): String = buildString {
        append(BOM)
        append(metaLine(meta, schema.table)).append('\n')
        append(nameLine(schema)).append('\n')
        append(unitLine(schema)).append('\n')
        append(storageLine(schema)).append('\n')
    }

    /** 纯数据块（每行各带换行）。 */
    fun dataBlock(records: List<RawRecord>, schema: TableSchema, caps: FirmwareCaps): String = buildString {
        for (r in records) append(dataLine(r, schema, caps)).append('\n')
    }

    /** 二者拼起来 = 不分页的全量 CSV。 */
    fun document(meta: CsvMeta, schema: TableSchema, records: List<RawRecord>, caps: FirmwareCaps): String =
        headerBlock(meta, schema) + dataBlock(records, schema, caps)

    /** 整体加双引号，内部 " → ""。 */
    fun quoted(raw: String): String = "\"" + raw.replace("\"", "\"\"") + "\""
}
