/*
 * Writes CSV text to a file under one folder as UTF-8 with a single leading BOM. resolve picks the
 * target: NEW switches to a timestamped name when the file exists, and the other modes reuse the
 * plain name. write calls resolve unless an exact file is given for APPEND. For APPEND onto a
 * non-empty file, write reads the file, rewrites it with the BOM ensured and adds the data without
 * the header. In every other case it writes header plus data. Empty data or any thrown exception
 * ends in a failed WriteResult.
 */
package com.melvira.tdlogger.core.download

import java.io.File
import java.util.Date

/**
 * CSV 写盘：工作目录下落地，OVERWRITE 整文件重写 / APPEND 追加 / NEW 同名已存在则另存不覆盖。
 */
class CsvFileWriter(private val folder: File) {

    /** 工作目录下、同名文件的实际路径（无后缀 → + .csv）。 */
    fun fileFor(nameNoExt: String): File = File(folder, "$nameNoExt.csv")

    /**
     * 目标文件：OVERWRITE/APPEND 都直接用同名；NEW → 同名已存在则换带时间戳的新名。
     */
    fun resolve(nameNoExt: String, mode: CsvWriteMode, now: Date = Date()): File {
        val f = fileFor(nameNoExt)
        if (mode == CsvWriteMode.NEW && f.exists())
            // For example, NEW with an existing "log.csv" writes to "log" plus the timestamp
            // suffix plus ".csv" instead.
            return File(folder, "$nameNoExt${DownloadNaming.timestampSuffix(now)}.csv")
        return f
    }

    /**
     * @param exactFile 若给，APPEND 时直接用它而**不再** resolve。
     */
    fun write(
        nameNoExt: String, header: String, data: String,
        mode: CsvWriteMode, exactFile: File? = null, now: Date = Date()
    ): WriteResult {
        // This returns before the file is resolved, so no file, not even a header-only one, is
        // ever created for zero records.
        if (data.isEmpty()) return WriteResult(false, note = "0 条记录不落盘")
        // exactFile is used only in APPEND; in the other modes it is ignored.
        val target = if (exactFile != null && mode == CsvWriteMode.APPEND) exactFile
                     else resolve(nameNoExt, mode, now)
        return runCatching {
            // runCatching is inline, so this return exits write itself.
            target.parentFile?.let { if (!it.exists() && !it.mkdirs()) return WriteResult(false, error = "无法创建目录 ${it.absolutePath}") }
            // A missing or empty file falls to the else branch and gets the header as well.
            if (mode == CsvWriteMode.APPEND && target.exists() && target.length() > 0L) {
                // BOM 按字节判定：首 3 字节为 EF BB BF。
                val raw = target.readBytes()
                val bom = raw.size >= 3 && raw[0] == BOM_BYTES[0] && raw[1] == BOM_BYTES[1] && raw[2] == BOM_BYTES[2]
                val body = if (bom) raw.copyOfRange(3, raw.size) else raw
                // The whole file is rewritten rather than appended to, and the header is not added
                // again.
                target.writeBytes(BOM_BYTES + body + data.toByteArray(Charsets.UTF_8))
                // dataBlock ends every record with one newline, so this count equals the number of
                // records appended.
                val n = data.count { it == '\n' }
                val diag = if (bom) "已追加 $n 行" else "旧文件没有 BOM，已整文件重写补上后再追加"
                WriteResult(true, target, note = diag)
            } else {
                // The header text starts with a BOM; removing it leaves BOM_BYTES as the only one.
                target.writeBytes(BOM_BYTES + (header + data).removePrefix(CsvExport.BOM).toByteArray(Charsets.UTF_8))
                WriteResult(true, target)
            }
        }.getOrElse { WriteResult(false, error = "写文件失败：${it.message ?: it.javaClass.simpleName}") }
    }

    private companion object {
        val BOM_BYTES = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    }
}
