/*
 * Turns collector operations into text commands built by CollectorCommands, sends them through the
 * shared CollectorSession, and parses the line-based replies into maps, lists and the nested data
 * classes. Most setters pass their reply to requireOk, which throws IOException unless some reply
 * line is exactly ok; a few optional reads swallow failures and return null, an empty list or -1
 * instead. Queries routed through ask get one extra attempt when a Bluetooth link stays silent.
 * File download walks a file slice by slice with a retry and a request cap, and program upload
 * deletes any same-named file, then streams the encoded body packet by packet and checks each
 * reply.
 */
package com.melvira.tdlogger.core

import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.core.protocol.CollectorCommands
import com.melvira.tdlogger.core.protocol.Csv
import com.melvira.tdlogger.core.protocol.FileChunks
import com.melvira.tdlogger.core.protocol.ProgramCodec
import com.melvira.tdlogger.core.protocol.PublicField
import com.melvira.tdlogger.core.protocol.RecordRows
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * 采集器命令的业务封装：每条命令怎么发、应答怎么解析；收发本身由 [CollectorSession] 负责。
 */
class CollectorClient(private val session: CollectorSession) {

    /**
     * 发一条命令收应答；蓝牙链路上无回时同一命令再发一次。
     */
    private suspend fun ask(command: String, timeoutMs: Long = 3000, quietMs: Long = 250): List<String> {
        // First attempt; an empty list means nothing arrived within the timeout and quiet window.
        val lines = session.request(command, timeoutMs, quietMs)
        // The resend happens only for an empty reply on a Bluetooth link; a non-empty reply, or
        // silence on any other link, is returned unchanged, so at most two requests are sent.
        if (lines.isNotEmpty() || !session.isBluetoothLink()) return lines
        return session.request(command, timeoutMs, quietMs)
    }

    /** 读采集器状态（键值对），无回时限 8 秒。 */
    suspend fun readStatus(): Map<String, String> {
        val lines = ask(CollectorCommands.status(), 8_000, 400)
        // Unlike readMobileStatus, an empty status reply is treated as a failure rather than an
        // empty map.
        if (lines.isEmpty()) throw IOException("")
        return parseKeyValues(lines)
    }

    /** 读采集器蓝牙模组参数；蓝牙连接下直接拒绝。 */
    suspend fun readBtStatus(): List<String> {
        // The check runs before anything is sent, so on Bluetooth no command reaches the collector
        // at all.
        if (session.isBluetoothLink()) {
            throw IOException(
                "蓝牙连接下无法读取模组参数：该命令需要采集器将模组切换至 AT 命令模式，而该模式下串口与蓝牙之间的透传会暂停，应答无法返回。请改用 USB 连接读取。",
            )
        }
        val lines = ask(CollectorCommands.btStatus(), 8_000, 500)
        // Silence here is an error; a non-empty reply is returned raw without key-value parsing.
        if (lines.isEmpty()) throw IOException("读取蓝牙状态无响应（等待 8 秒）。若刚刚在其他软件中读取过，请给采集器断电重启以恢复。")
        return lines
    }

    /** 读采集器名称。
     *  尽力而为，读不到返回 null——**不得抛异常**，免得并行读取时连带取消其他请求。
     */
    suspend fun dataloggerName(): String? =
        runCatching {
            // Goes straight to the session without ask, so there is no Bluetooth resend; the
            // result is the first non-blank trimmed line, and null comes from either no such line
            // or any thrown failure.
            session.request(CollectorCommands.dataloggerName(), 3_000, 300)
                .asSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotBlank() }
        }.getOrNull()

    /** 读移动网络状态（键值对）。 */
    suspend fun readMobileStatus(): Map<String, String> =
        parseKeyValues(session.request(CollectorCommands.mobileStatus(), 8_000, 400))

    /** 设 4G 电源模式。 */
    suspend fun setMobilePower(mode: Int) {
        // Sent with the session's default timeout; requireOk throws unless a line reads ok.
        val lines = session.request(CollectorCommands.set4GPower(mode))
        requireOk(lines, "-set 4G power")
    }

    /** 4G 模块加电（强制打开，模式 1）或断电（模式 2）。 */
    suspend fun set4g(on: Boolean) = setMobilePower(if (on) 1 else 2)

    /** 蓝牙模块加电（模式 1）或断电（模式 2），与 4G 电源同一写法。 */
    suspend fun setBtPower(on: Boolean) {
        val lines = session.request(CollectorCommands.setBtPower(if (on) 1 else 2))
        requireOk(lines, "-set bt power")
    }

    /** 读采集器存储空间：总容量与可用百分比。 */
    suspend fun readMemory(): MemoryInfo {
        // Base capacity is the first run of digits anywhere in the joined reply; no digits at all
        // raises IOException carrying the reply text.
        val baseLines = session.request(CollectorCommands.baseMemory(), 5_000, 300)
        val baseBytes =
            Regex("(\\d+)").find(baseLines.joinToString(" "))
                ?.groupValues
                ?.get(1)
                ?.toLongOrNull() ?: throw IOException("" + baseLines.joinToString(" / "))
        val freeLines = session.request(CollectorCommands.freeMemory(), 5_000, 300)
        // The free share is the first number followed by a percent sign, decimals allowed, e.g.
        // "free 37.5 %" gives 37.5.
        val freePercent =
            Regex("(\\d+(?:\\.\\d+)?)\\s*%").find(freeLines.joinToString(" "))
                ?.groupValues
                ?.get(1)
                ?.toDoubleOrNull()
                ?: throw IOException(
                    "无法解析可用存储空间：" + freeLines.joinToString(" / "),
                )
        return MemoryInfo(baseBytes, freePercent)
    }

    /** 读 Public 变量列表，逐行解析 `Public[...]:值`。 */
    suspend fun readPublicList(): List<PublicVar> =
        session.request(CollectorCommands.publicList(), 6_000, 400).mapNotNull { line ->
            Regex("Public\\[([^\\]]*)]:(.*)").find(line.trim())?.let {
                // nameUnit is the text inside the brackets and raw is everything after the colon,
                // e.g. Public[3,Temp,degC]:"21.5" gives "3,Temp,degC" and "\"21.5\"".
                val (nameUnit, raw) = it.destructured
                // Surrounding spaces and then double quotes are removed, so the example value
                // becomes 21.5.
                val value = raw.trim().trim('"')
                // A leading index, then a name with no comma, then the unit takes the rest, commas
                // included; "3,Temp,degC" yields index 3, name Temp, unit degC.
                Regex("^\\s*(\\d+)\\s*,([^,]*),(.*)$").find(nameUnit)?.let {
                    val (index, name, unit) = it.destructured
                    // Bracket text that does not fit index,name,unit becomes the name, with empty
                    // index and unit; lines without a Public[...] match are dropped by mapNotNull.
                    PublicVar(index, name, unit, value)
                } ?: PublicVar("", nameUnit, "", value)
            }
        }

    /** 按名称读变量值，取 `=` 之后的部分。 */
    suspend fun getVarValue(name: String): String {
        val lines = session.request(CollectorCommands.getVarValue(name), 5_000, 300)
        // Multi-line replies are joined with spaces before the value is extracted.
        val joined = lines.joinToString(" ").trim()
        if (joined.isEmpty()) throw IOException("" + name + "")
        // The value follows the first '=', e.g. "Batt = 12.6" gives 12.6; with no '=' the whole
        // joined reply is kept.
        return joined.substringAfter('=', joined).trim().trim('"')
    }

    /** public 表头第三项起逐项解析出的字段描述；失败返回空。 */
    suspend fun publicFields(): List<PublicField.Parsed> =
        runCatching {
            val header = tableHeader("public")
            // The first two header columns are skipped; any failure in reading or parsing,
            // including an exception from PublicField.parse, yields an empty list.
            header.drop(2).map { PublicField.parse(it) }
        }.getOrDefault(emptyList())

    /** 设置变量值。 */
    suspend fun setVarValue(name: String, value: String) {
        val lines = session.request(CollectorCommands.setVarValue(name, value))
        requireOk(lines, "-set var value")
    }

    /** 清采集器状态。 */
    suspend fun clearStatus() {
        val lines = session.request(CollectorCommands.clearStatus())
        requireOk(lines, "-clear status")
    }

    /**
     * mkfs 命令，应答最长等 30 秒。
     */
    suspend fun mkfs() {
        // Only the timeout is raised to 30 seconds; the quiet window stays at the session default.
        val lines = session.request(CollectorCommands.mkfs(), 30_000)
        requireOk(lines, "-mkfs")
    }

    /** 设纬度/经度/高度，空值跳过。 */
    suspend fun setLocation(latitude: String?, longitude: String?, altitude: String?) {
        // Each coordinate is its own command, and a failed one throws before the later ones are
        // sent, so earlier values stay applied.
        if (!latitude.isNullOrBlank()) requireOk(session.request(CollectorCommands.setLatitude(latitude)), "-set latitude")
        if (!longitude.isNullOrBlank()) requireOk(session.request(CollectorCommands.setLongitude(longitude)), "-set longitude")
        if (!altitude.isNullOrBlank()) requireOk(session.request(CollectorCommands.setAltitude(altitude)), "-set altitude")
    }

    /** 设站名。 */
    suspend fun setStationName(name: String) {
        val lines = session.request(CollectorCommands.setStationName(name))
        requireOk(lines, "-set station name")
    }

    /**
     * 按模块设日志级别；应答不含确认时按失败抛出。
     */
    suspend fun setLogLevel(module: String, level: Int) {
        val lines = session.request(CollectorCommands.setLogLevel(module, level))
        requireOk(lines, "-logls")
    }

    // ---- 查询命令 ---

    /**
     * 读采集器时间，无回时限 5 秒；无应答时抛出。
     */
    suspend fun readTime(): String =
        session.request(CollectorCommands.getTime(), 5_000)
            .joinToString(" ")
            .trim()
            .trim('"')
            .trim()
            .ifBlank { throw IOException("读取采集器时间失败：无响应") }

    /**
     * 把手机时间设给采集器，返回应答里以 "now:" 开头（其次含 "now"）的那一行。
     */
    suspend fun syncTime(): String {
        // The reply is scanned twice: first for a line starting with "now:", and only if none
        // exists for any line containing "now".
        val lines = session.request(CollectorCommands.setTime(), 5_000)
        return lines.firstOrNull { it.startsWith("now:", ignoreCase = true) }
            ?: lines.firstOrNull { it.contains("now", ignoreCase = true) }
            ?: throw IOException(
                "同步时间失败：${lines.joinToString(" / ").ifBlank { "" }}",
            )
    }

    /**
     * 重启采集器。
     */
    suspend fun reboot() {
        val lines = session.request(CollectorCommands.reboot())
        requireOk(lines, "-reboot")
    }

    /** 重置采集器。 */
    suspend fun reset() {
        // Reset waits up to 6 seconds, longer than reboot, which uses the session default.
        val lines = session.request(CollectorCommands.reset(), 6_000)
        requireOk(lines, "-reset")
    }

    /** 立即上传数据。 */
    suspend fun uploadNow() {
        val lines = session.request(CollectorCommands.upload())
        requireOk(lines, "-upload")
    }

    /**
     * 列出存储区表名。应答可能分多行，各行拼接后按 CSV 拆分。
     */
    suspend fun listTables(): List<String> {
        val lines = ask(CollectorCommands.listTableNames())
        // Lines are joined with commas so a name list split across lines is rejoined before CSV
        // splitting; blank cells are dropped.
        return Csv.split(lines.joinToString(",")).filter { it.isNotBlank() }
    }

    /** 某表的字段名行。 */
    suspend fun tableHeader(table: String): List<String> {
        val lines = ask(CollectorCommands.tableHeader(table), 8_000, 500)
        // Silence is only noted, not thrown, so callers get an empty header and must handle it.
        if (lines.isEmpty()) session.note("$table 的表头没有回话（-get table header $table")
        return Csv.split(lines.joinToString(",")).filter { it.isNotBlank() }.also {
            if (it.isEmpty()) {
                // The note records how many lines arrived and the first 120 characters of their
                // joined text, to diagnose replies that split into nothing.
                session.note("$table 的表头解析为空：收到 ${lines.size}${lines.joinToString(" | ").take(120)}")
            }
        }
    }

    /**
     * 某表的字段类型行，逐列对应表头。无回返回空，调用方须自行退化。
     */
    suspend fun tableTypes(table: String): List<String> {
        val lines = ask(CollectorCommands.tableDatatype(table), 8_000, 500)
        if (lines.isEmpty()) session.note("$table 的字段类型没有回话（-get table datatype $table")
        // Blank cells are removed, so positions line up with the header only if neither row has
        // empty fields.
        return Csv.split(lines.joinToString(",")).filter { it.isNotBlank() }
    }

    /**
     * 各表的记录间隔选项。失败返回空。
     */
    suspend fun tablesMsOption(): List<Int> =
        runCatching {
            val lines = session.request(CollectorCommands.tablesMsOption(), 5_000, 300)
            // Every number after a colon is collected in reply order, e.g. "t1: 60, t2: 0" gives
            // [60, 0]; digit runs too large for Int are dropped by toIntOrNull.
            Regex(":\\s*(\\d+)").findAll(lines.joinToString(","))
                .mapNotNull { it.groupValues[1].lowercase().toIntOrNull() }
                .filter { it >= 0 }
                .toList()
        }.getOrDefault(emptyList())

    /**
     * 按记录号取原始二进制块，期望 [expectedBytes] 字节。
     */
    suspend fun rawChunk(
        table: String,
        record: Int,
        quantity: Int,
        expectedBytes: Int,
        timeoutMs: Long,
    ): BinaryChunk =
        session.requestBinaryPartial(
            CollectorCommands.rawRecord(table, record, quantity),
            expectedBytes,
            timeoutMs,
        )

    /**
     * 让链路安静下来（按会话默认的静默时长）。
     */
    suspend fun settle() {
        // Delegates to the session with no explicit duration.
        session.settleQuietly()
    }

    /** 读某表的记录长度，解析不出时抛出。 */
    suspend fun recordLength(table: String): Int {
        val lines = session.request(CollectorCommands.tableRecordLength(table))
        // Takes the first digit run of the reply; unlike recordCount, a reply without digits
        // throws.
        return Regex("(\\d+)").find(lines.joinToString(" ").trim())?.groupValues?.get(1)?.toIntOrNull()
            ?: throw IOException("无法解析记录长度：${lines.joinToString(" / ")}")
    }

    /**
     * 某表的记录条数，解析不出时为 -1。
     */
    suspend fun recordCount(table: String): Int =
        Regex("(\\d+)").find(
            session.request(CollectorCommands.numberOfRecord(table))
                .joinToString(" "),
        )?.groupValues
            ?.get(1)
            ?.toIntOrNull() ?: -1

    /**
     * 某表的最小记录编号，解析不出时为 -1。
     */
    suspend fun minRecord(table: String): Int =
        recordNumber(session.request(CollectorCommands.minRecord(table)))

    /**
     * Same parsing as minRecord: the first digit run, or -1 when there is none.
     */
    suspend fun maxRecord(table: String): Int =
        recordNumber(session.request(CollectorCommands.maxRecord(table)))

    /**
     * Shared by minRecord and maxRecord; -1 marks a missing number, since any parsed run of digits
     * is zero or more.
     */
    private fun recordNumber(lines: List<String>): Int =
        Regex("(\\d+)").find(lines.joinToString(" "))?.groupValues?.get(1)?.toIntOrNull() ?: -1

    /** 最新 [quantity] 条记录。 */
    suspend fun latestRecords(table: String, quantity: Int): RecordTable {
        // The header is fetched before the records, so each call costs at least two round trips.
        val header = tableHeader(table)
        // Record reads get a 10 second timeout and a 700 ms quiet window because a batch can
        // arrive as many lines.
        val lines = ask(CollectorCommands.latestRecord(table, quantity), 10_000, 700)
        val rows = parseRecordRows(lines)
        noteUnparsed(table, lines, rows)
        // The raw reply lines are kept next to the parsed rows so callers can show them when
        // parsing fails.
        return RecordTable(header, rows, lines)
    }

    /** 从 [start] 起读 [quantity] 条记录。 */
    suspend fun records(table: String, start: Int, quantity: Int): RecordTable {
        val header = tableHeader(table)
        val lines = ask(CollectorCommands.record(table, start, quantity), 10_000, 700)
        // Same flow as latestRecords, with the starting record number passed through to the
        // command.
        val rows = parseRecordRows(lines).also { noteUnparsed(table, lines, it) }
        return RecordTable(header, rows, lines)
    }

    /** 把采集器回的记录行解析成字段列，应答形态见 [RecordRows]。 */
    private fun parseRecordRows(lines: List<String>): List<List<String>> =
        RecordRows.parse(lines)

    /** 有回但解析不出行时记一条日志，附首行前 64 字节的十六进制。 */
    private fun noteUnparsed(table: String, lines: List<String>, rows: List<List<String>>) {
        // Logs only when something came back but no rows were parsed; an empty reply is left to
        // the caller.
        if (rows.isEmpty() && lines.isNotEmpty()) {
            val head = lines.first()
            // The log carries the first 120 characters of the first line plus a hex dump of its
            // first 64 UTF-8 bytes, so non-printing bytes are visible.
            AppLog.warn(
                "",
                "$table 未解析出记录行 · 首行「${head.take(120)}" +
                    Hex.encode(head.toByteArray(Charsets.UTF_8).take(64).toByteArray()),
            )
        }
    }

    // ---- 文件管理 ---

    /**
     * 程序文件列表。跳过开头的 "File Name" 表头行，其后每行按逗号拆成
     * 名称、运行状态、长度、时间；不足四列的行忽略。
     */
    suspend fun listFiles(): List<FileInfo> =
        session.request(CollectorCommands.listFiles(), 8_000, 400)
            .dropWhile { it.trimStart(' ', '"').startsWith("File Name", ignoreCase = true) }
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val cells = Csv.split(line)
                // Rows with fewer than four cells are skipped rather than failing the whole
                // listing.
                if (cells.size < 4) {
                    null
                } else {
                    // Running means the status cell contains "running" in any case; an unparsable
                    // length becomes 0.
                    FileInfo(
                        cells[0],
                        cells[1].contains("running", ignoreCase = true),
                        cells[2].toLongOrNull() ?: 0L,
                        cells[3],
                    )
                }
            }

    /** 当前程序文件的名称、长度与校验值。 */
    suspend fun mainFileInfo(): MainFileInfo {
        val text = session.request(CollectorCommands.mainFileInfo(), 6_000, 400).joinToString("\n")
        // Only the file name is required; the pattern stops at a quote or newline, so a quoted
        // name is read without its quotes.
        val name = Regex("file name\\s*:\\s*\"?([^\"\\n]+)\"?").find(text)?.groupValues?.get(1)?.trim()
            ?: throw IOException("无法解析当前程序文件名：$text")
        // A missing length becomes 0, which readMainProgram rejects before downloading.
        val length = Regex("file length\\s*:\\s*(\\d+)").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // The checksum is kept as the text the collector reports, or empty when absent.
        val crc16 = Regex("file crc16\\s*:\\s*(\\w+)").find(text)?.groupValues?.get(1) ?: ""
        return MainFileInfo(name, length, crc16)
    }

    /**
     * 分片读取文件 [fileName] 的全部字节，[onProgress] 回报（已收字节, 总字节）。
     * 短包时等链路安静后同一片再取一次，取较长的一次；请求次数有上限。
     */
    suspend fun readFileBytes(
        fileName: String,
        totalBytes: Int,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): ByteArray {
        // Zero is allowed and means the length is unknown; only negative lengths are refused here.
        if (totalBytes < 0) throw IOException("" + fileName + "")
        // Slice size and timeout both depend on whether the session runs over the cloud channel,
        // which gets 8 seconds per slice instead of 5.
        val sliceSize = FileChunks.sliceSize(session.isCloudChannel())
        val timeoutMs = if (session.isCloudChannel()) 8_000L else 5_000L
        // lengthKnown decides later whether a short file is an error or is delivered as received.
        val lengthKnown = totalBytes > 0
        val total =
            if (lengthKnown) {
                totalBytes
            } else {
                // With no length given, the size comes from the file listing, matched by name
                // ignoring case; a failed listing or missing entry gives 0 and the throw below.
                runCatching { listFiles() }.getOrNull()
                    ?.firstOrNull { it.name.equals(fileName, ignoreCase = true) }
                    ?.size
                    ?.toInt() ?: 0
            }
        if (total <= 0) throw IOException("" + fileName + "")

        val out = ByteArrayOutputStream(total)
        // Caps loop passes at several times the expected slice count, e.g. a 5000-byte file with
        // 512-byte slices allows (9+1)*4+16 = 56 passes.
        val maxRequests = (total / sliceSize + 1) * 4 + 16
        var requests = 0
        var offset = 0
        while (offset < total) {
            // The counter is checked before it is incremented, so maxRequests+1 passes run before
            // the throw; a retry inside a pass is not counted.
            if (requests++ > maxRequests) {
                throw IOException("" + fileName + "" + offset + "")
            }
            val want = FileChunks.want(total, offset, sliceSize)
            val command = CollectorCommands.getFile(fileName, offset, want)
            // Each request asks for want bytes starting at offset; the command embeds both.
            var bytes = session.requestFileChunk(command, want, timeoutMs).bytes
            if (bytes.size < want) {
                // Before resending a short slice the link is given 400 ms to drain, so leftover
                // bytes are not read as the retry's answer.
                session.settleQuietly(400)
                // A failed retry is ignored and the first result kept; of the two, the longer one
                // wins.
                val retry = runCatching { session.requestFileChunk(command, want, timeoutMs).bytes }.getOrNull()
                if (retry != null && retry.size > bytes.size) bytes = retry
            }
            // Bytes beyond the requested length are discarded, so offset never moves past the
            // slice.
            val got = minOf(want, bytes.size)
            if (got == 0) {
                // An empty slice before total is reached throws when the device gave the length,
                // but with a length from the listing it ends the read early.
                if (lengthKnown) {
                    throw IOException(
                        session.withDiagnostics(
                            fileName + "" + offset + " 字节就没了，设备报的长度是 " + total + "",
                        ),
                    )
                }
                break
            }
            // Less than half a slice is an error, e.g. 200 of 512 fails since 400 < 512, while 300
            // of 512 is accepted and the loop continues from the new offset.
            if (got * 2 < want) {
                // The hint comes from FileChunks.asTextHint and is used only when non-null, to
                // show reply text that arrived instead of file data.
                val hint = FileChunks.asTextHint(bytes)
                throw IOException(
                    session.withDiagnostics(
                        if (hint != null) {
                            fileName + "" + offset + " 字节处只回了 " + got + "/" + want + "" + hint
                        } else {
                            fileName + "" + offset + " 字节处只回了 " + got + "/" + want + " 字节（设备提前停了）"
                        },
                    ),
                )
            }
            out.write(bytes, 0, got)
            offset += got
            onProgress(offset, total)
            // After an accepted but short slice the link settles for 200 ms before the next
            // request.
            if (got < want) session.settleQuietly(200)
        }
        // A final short settle leaves the link quiet for whatever command follows the download.
        session.settleQuietly(120)

        val result = out.toByteArray()
        // The result may be shorter than total only when the loop ended early; with a known length
        // this throws, otherwise it is noted and returned.
        if (result.size < total) {
            val message = fileName + "" + result.size + "/" + total + ""
            if (lengthKnown) throw IOException(session.withDiagnostics(message))
            session.note(message + "（长度来自 -list files，按实际字节交付）")
        }
        return result
    }

    /** 读当前程序：返回（文件名, 解码后的正文）。 */
    suspend fun readMainProgram(
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): Pair<String, String> {
        val info = mainFileInfo()
        // Refuses an empty program before any file request, because readFileBytes would treat 0 as
        // an unknown length.
        if (info.length <= 0) throw IOException("当前程序长度为 0")
        val bytes = readFileBytes(info.name, info.length, onProgress)
        // The body is decoded by ProgramCodec, the counterpart of the encodeBody call used in
        // uploadProgram.
        return info.name to ProgramCodec.decodeBody(bytes)
    }

    /** 删除文件 [fileName]。 */
    suspend fun deleteFile(fileName: String) {
        val lines = session.request(CollectorCommands.deleteFile(fileName))
        requireOk(lines, "-delete file")
    }

    /** 启用文件；[fileName] 为空时由命令取默认。 */
    suspend fun enableFile(fileName: String? = null) {
        // A null name is passed through to CollectorCommands unchanged.
        val lines = session.request(CollectorCommands.enableFile(fileName))
        requireOk(lines, "-enable file")
    }

    /** 停用当前文件。 */
    suspend fun disableFile() {
        val lines = session.request(CollectorCommands.disableFile())
        requireOk(lines, "-disable file")
    }

    /** UI 用的逐包进度。 */
    data class UploadProgress(val sentBytes: Int, val totalBytes: Int, val packet: Int, val packets: Int)

    /**
     * bytes holds the count known to be accepted: the full body on success, or the bytes before
     * the failing packet.
     */
    data class UploadResult(val ok: Boolean, val message: String, val bytes: Int)

    /**
     * 上传程序文件：
     *
     *   1. 校验文件名；
     *   2. 编码正文，空则直接返回失败；
     *   3. 文件列表里已有同名文件则先删除；
     *   4. 逐包发送：每包 = `-send file` 命令头 + 至多 1024 字节数据 + 换行，逐包检查应答。
     *
     * @param onProgress 每包回调（已发字节, 总字节, 当前包, 总包数）
     */
    suspend fun uploadProgram(
        fileName: String,
        text: String,
        onProgress: (UploadProgress) -> Unit = {},
    ): UploadResult {
        // A validation message, when present, becomes a failed result and nothing is sent.
        ProgramCodec.validateFileName(fileName)?.let { return UploadResult(false, it, 0) }
        val body = ProgramCodec.encodeBody(text)
        if (body.isEmpty()) {
            return UploadResult(false, "", 0)
        }

        // 同名先删；文件列表读不到时不删，直接发。
        val existing = runCatching { listFiles() }.getOrDefault(emptyList())
        if (existing.any { it.name.equals(fileName, ignoreCase = true) }) {
            // The delete uses a 6 second timeout and checks for ok itself, returning a failed
            // result instead of throwing like deleteFile.
            val del = session.request(CollectorCommands.deleteFile(fileName), 6_000)
            if (del.none { it.trim().equals("ok", true) }) {
                return UploadResult(false, "同名文件删除失败：${del.joinToString(" / ").ifBlank { "" }}", 0)
            }
        }

        val total = body.size
        val packets = ProgramCodec.packetCount(total)
        var sent = 0
        var packetNo = 0
        while (sent < total) {
            // Each packet carries at most MAX_PACKET bytes; with 1024, a 2500-byte body goes as
            // 1024, 1024 and 452 bytes at offsets 0, 1024 and 2048.
            val len = minOf(ProgramCodec.MAX_PACKET, total - sent)
            val header = CollectorCommands.sendFileHeader(fileName, sent, len, total)
                .toByteArray(Charsets.UTF_8)
            // A packet is the command header bytes, the body slice and one newline, sent as one
            // raw write.
            val payload = header + body.copyOfRange(sent, sent + len) + byteArrayOf('\n'.code.toByte())
            // The label stands in for the payload in logs, showing the slice length instead of its
            // binary content.
            val label = "-send file $fileName,$sent,$len,$total,<$len"

            val lines = session.requestRaw(payload, label, 300)
            // Progress is reported before the reply is checked, so the last callback can precede a
            // failed result.
            sent += len
            packetNo++
            onProgress(UploadProgress(sent, total, packetNo, packets))

            val done = sent >= total
            val loaded = lines.any { it.contains("program loaded", ignoreCase = true) }
            val ok = lines.any { it.trim().equals("ok", true) }
            // The last packet succeeds on either program loaded or ok; the message records which
            // one was seen.
            if (done && (loaded || ok)) {
                return UploadResult(
                    true,
                    (if (loaded) "程序已导入（program loaded）" else "最后一包收到 ok，但未见 program loaded") +
                        "" + packets + "" + total + "",
                    total,
                )
            }
            // An intermediate packet needs an ok line; program loaded alone before the last packet
            // still counts as failure.
            if (!ok && !done) {
                // sent - len is the offset of the rejected packet, i.e. the bytes confirmed before
                // it.
                return UploadResult(false, "" + packetNo + "" + lines.joinToString(" / ").ifBlank { "" }, sent - len)
            }
            // The last packet failed when neither marker appeared; its bytes are not counted as
            // accepted.
            if (done && !loaded && !ok) {
                return UploadResult(false, "最后一包无有效响应：${lines.joinToString(" / ").ifBlank { "" }}", sent - len)
            }
        }
        return UploadResult(false, "正文为空，未发送", 0)
    }

    // ---- 解析 ---

    private fun parseKeyValues(lines: List<String>): Map<String, String> {
        // LinkedHashMap keeps keys in reply order; a repeated key keeps its first position but
        // takes the later value.
        val map = LinkedHashMap<String, String>()
        for (line in lines) {
            // The split is at the first colon, so "time: 12:30:00" gives key time and value
            // 12:30:00.
            val idx = line.indexOf(':')
            // Lines without a colon, or starting with one, are skipped.
            if (idx <= 0) continue
            val key = line.substring(0, idx).trim()
            // Values lose surrounding spaces and then double quotes.
            val value = line.substring(idx + 1).trim().trim('"')
            if (key.isNotEmpty()) map[key] = value
        }
        return map
    }

    private fun requireOk(lines: List<String>, what: String) {
        // A line counts only if, once trimmed, it is exactly ok in any case; "ok." or "ok done"
        // does not.
        if (lines.any { it.trim().equals("ok", true) }) return
        // The message starts with the command label and carries the reply lines joined with " / ",
        // so the caller can see what came back instead.
        throw IOException(
            what + "" +
                (
                    lines.joinToString(
                        " / ",
                    ).ifBlank {
                        ""
                    }
                ),
        )
    }

    // ---- 数据模型 ---

    data class FileInfo(val name: String, val running: Boolean, val size: Long, val modified: String)

    /**
     * length and crc16 hold the defaults 0 and empty when mainFileInfo could not parse them.
     */
    data class MainFileInfo(val name: String, val length: Int, val crc16: String)

    data class MemoryInfo(val baseBytes: Long, val freePercent: Double) {
        /**
         * Used bytes derive from the free percentage, e.g. 1,000,000 bytes with 25.0% free gives
         * 750,000 used; the result is truncated toward zero.
         */
        val usedBytes get() = (baseBytes * (1 - freePercent / 100.0)).toLong()
        /**
         * Free bytes are the remainder, so used plus free always equals baseBytes, 250,000 in the
         * example.
         */
        val freeBytes get() = baseBytes - usedBytes
    }

    /**
     * index and unit are empty when the bracket text did not split into index,name,unit.
     */
    data class PublicVar(val index: String, val name: String, val unit: String, val value: String)

    /**
     * 表的名称、表头、字段类型与记录长度。
     */
    data class TableInfo(val name: String, val header: List<String>, val types: List<String>, val recordLength: Int)

    /**
     * raw defaults to empty; latestRecords and records always fill it with the reply lines.
     */
    data class RecordTable(val header: List<String>, val rows: List<List<String>>, val raw: List<String> = emptyList())
}
