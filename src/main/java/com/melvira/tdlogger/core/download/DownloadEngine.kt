/*
 * Downloads records from a logger's data tables over the collector client and writes them to CSV
 * files, one table at a time. run probes the device, reads the table list, millisecond flags,
 * status and program identity, then builds a Plan per requested table through prepare, which calls
 * locatePeriod and readTimeText for time-based requests. It then loops over the plans, sizing
 * batches with perBatch and reading them with readBatch or readBatchAscii until each plan's end.
 * The isRawMode field is set once in run from the firmware caps and steers every read helper, so
 * it must be set before any planning or reading. Watermarks are read when planning incremental
 * downloads and advanced only after a table's file is written.
 */
package com.melvira.tdlogger.core.download

import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.protocol.FirmwareCaps
import java.util.Date

/**
 * 采集器下载引擎。UI / SDK 无关，纯逻辑 + 通信。
 *
 * 两种模式：
 *
 * 1. 二进制（[FirmwareCaps.hasRawRecord]）：-get record 取定长二进制记录，
 *    用 [RawRecordDecoder] 解码；收不全时重发一次，取解出记录较多的一次。
 *
 * 2. ASCII 老档：-get record 文本行，用 [RawRecordDecoder.decodeAscii] 解析。
 *
 * 通用：增量水位、字节预算、可取消。写盘走 CsvFileWriter。
 */
class DownloadEngine(
    private val client: CollectorClient,
    private val writer: CsvFileWriter,
    private val watermarks: WatermarkStore,
    private val deviceKey: String,
    private val scope: String = WatermarkStore.SCOPE_MANUAL,
    private val onLog: (DownloadLogLevel, String) -> Unit = { _, _ -> },
    private val onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    private val isCancelled: () -> Boolean = { false },
) {

    companion object {
        const val LEGACY_BATCH_BYTES = 4096

        /** 老档每批读多少条。 */
        const val LEGACY_BATCH_RECORDS = 64

        /** 二进制档单批条数上限。 */
        const val MAX_BATCH_RECORDS = 2000

        /** 按时间段定位后，起点往前、终点往后各多取几条。 */
        const val TIME_RANGE_PAD_RECORDS = 1
    }

    /** 一张表的下载计划。 */
    internal class Plan(
        val table: String,
        val min: Int,
        val max: Int,
        var start: Int,
        var end: Int,
        var schema: TableSchema? = null,
        val msOption: Boolean = false,
        var exactFile: String? = null,
        var skipReason: String? = null,
        var failReason: String? = null,
    )

    /** 本次下载是否走二进制记录；[run] 开始时按 Os version 判定。 */
    private var isRawMode: Boolean = true

    /** 跑完的下载。任何失败都甩友好消息进 [DownloadReport.message]。 */
    suspend fun run(req: DownloadRequest): DownloadReport {
        // An empty selection returns before any device traffic, with a report that is neither ok
        // nor cancelled.
        if (req.tables.isEmpty()) {
            return DownloadReport(false, false, emptyList(), "没有选中任何数据表")
        }
        onLog(DownloadLogLevel.INFO, "开始下载：${req.tables.size} 张表")

        // —— 连通与元数据 ——
        val echo = probe() ?: return DownloadReport(
            false, false, emptyList(), "设备没有响应（连续两次 -get datalogger name 都没有答复），已中止"
        )
        onLog(DownloadLogLevel.INFO, "设备响应正常：$echo")

        // A failure here ends the run with the exception message, because prepare matches every
        // requested name against this list.
        val allTables = try {
            client.listTables()
        } catch (e: Throwable) {
            return DownloadReport(false, false, emptyList(), "读取数据表列表失败：${e.message}")
        }
        if (allTables.isEmpty()) {
            return DownloadReport(false, false, emptyList(), "采集器里没有数据表")
        }
        // A failed read yields an empty list. prepare reads flags by the table's position in
        // allTables, and any missing position counts as no milliseconds. The size check below only
        // logs.
        val msFlags = runCatching { client.tablesMsOption() }.getOrNull() ?: emptyList()
        if (msFlags.size != allTables.size) {
            onLog(DownloadLogLevel.WARN, "毫秒选项 ${msFlags.size} 项、表 ${allTables.size} 张，数量对不上 —— 一律按 0（不带毫秒）处理")
        }
        // A failed status read yields an empty map, so both the Os version and the Imei lookups
        // come back null.
        val status = runCatching { client.readStatus() }.getOrNull() ?: emptyMap()
        val osVersion = statusValue(status, "Os version")
        // When FirmwareCaps.of cannot place the version, the caps come from orLegacy instead, and
        // the run continues.
        val caps = FirmwareCaps.of(osVersion) ?: run {
            onLog(
                DownloadLogLevel.WARN,
                "读不出固件编译日期（Os version=\"${osVersion ?: ""}\"），按老固件档处理" +
                    " —— 老档没有毫秒、也没有二进制记录"
            )
            FirmwareCaps.orLegacy(osVersion)
        }
        // Must happen before prepare and the read loop, since readTimeText, perBatch and readBatch
        // all branch on this field. A later run on the same engine overwrites it.
        isRawMode = caps.hasRawRecord

        // IMEI：-get status 的 Imei 优先，读不到用请求里的
        val imeiFromDevice = statusValue(status, "Imei")
        // A blank or missing device IMEI falls back to req.imei, which may itself be null. CsvMeta
        // then gets an empty string through orEmpty, while prepare passes the nullable value to
        // the watermark staleness check.
        val imei = if (imeiFromDevice.isNullOrBlank()) req.imei else imeiFromDevice
        onLog(
            DownloadLogLevel.INFO,
            "固件 ${osVersion ?: "未知"} · ${caps.tier} · IMEI ${imei?.takeIf { it.isNotBlank() } ?: "未读到"}"
        )

        val prog = readProgramIdentity(caps)
        // model falls back to the name returned by probe when the request's model label is blank.
        val meta = CsvMeta(
            site = req.stationName,
            device = req.deviceName,
            model = req.modelLabel.ifBlank { echo },
            imei = imei.orEmpty(),
            firmware = osVersion.orEmpty(),
            program = prog.name,
            programLength = prog.length,
            programCrc = prog.crc,
        )

        // —— 计划 ——
        val plans = ArrayList<Plan>(req.tables.size)
        for (table in req.tables) {
            // A cancel during planning returns before any read or write. The report lists only the
            // plans built so far, each marked cancelled.
            if (isCancelled()) return cancelledReport(plans)
            plans += prepare(table, allTables, msFlags, caps, req, imei)
        }
        // Counts inclusive ranges of runnable plans only. For example, start 101 and end 150 give
        // 50. coerceAtLeast(0) keeps a plan with start above end from subtracting.
        val totalRecords = plans.filter { it.skipReason == null && it.failReason == null }
            .sumOf { (it.end - it.start + 1).coerceAtLeast(0) }
        onLog(DownloadLogLevel.INFO, "计划下载 $totalRecords 条记录")
        onProgress(0, totalRecords)

        // —— 逐表读取 ——
        val outcomes = ArrayList<TableOutcome>(plans.size)
        // One timestamp is shared by every file written in this run.
        val fileTime = Date()
        // 写出的文件字节数（报告用）
        var totalBytes = 0L
        // 从设备读到的字节数（预算用）
        var readBytes = 0L
        // Summed across all tables, so onProgress reports overall progress against totalRecords
        // rather than per table.
        var totalRecordsDone = 0
        var cancelledMid = false

        for (plan in plans) {
            // Failed and skipped plans get their outcome without any device reads. This happens
            // before the cancel check, so such plans ahead of a cancellation are still reported.
            plan.failReason?.let {
                outcomes += TableOutcome(plan.table, false, 0, 0, 0, null, null, null, null, it)
                onLog(DownloadLogLevel.ERROR, "表 ${plan.table}：$it")
                continue
            }
            plan.skipReason?.let {
                outcomes += TableOutcome(plan.table, true, 0, 0, 0, null, null, null, it, null)
                onLog(DownloadLogLevel.INFO, "表 ${plan.table}：$it")
                continue
            }
            if (isCancelled()) {
                cancelledMid = true
                break
            }

            // prepare always attaches a schema to a plan with neither reason set. A plan without
            // one would be dropped here with no outcome.
            val schema = plan.schema ?: continue
            var cursor = plan.start
            val records = ArrayList<RawRecord>()
            var tableError: String? = null

            // The cursor moves to one past the last record number actually decoded, not by
            // wantRecords. A short batch therefore resumes right after what arrived.
            while (cursor <= plan.end) {
                if (isCancelled()) {
                    cancelledMid = true
                    break
                }
                val remaining = plan.end - cursor + 1
                var wantRecords = perBatch(schema, req, remaining)
                // 字节预算：剩余额度不够一条就停
                if (req.budgetBytes > 0) {
                    // readBytes accumulates across every table in this run, so the budget is
                    // shared. Example: budget 10000, readBytes 9000 and recordLength 300 give left
                    // 1000 and an affordable count of 3 records.
                    val left = req.budgetBytes - readBytes
                    if (left < schema.recordLength) {
                        onLog(DownloadLogLevel.WARN, "表 ${plan.table}：本次预算用尽，还剩 $remaining 条下次继续")
                        // Leaving with tableError null means the records gathered so far are still
                        // written, and the incremental watermark moves to the last of them. Later
                        // tables hit the same check on their first batch and end with zero
                        // records.
                        break
                    }
                    val affordable = (left / schema.recordLength).toInt().coerceAtLeast(1)
                    wantRecords = minOf(wantRecords, affordable)
                }
                val batch = readBatch(plan, schema, cursor, wantRecords, caps)
                readBytes += batch.bytes
                // An empty batch ends the table. Its error may be null, as with an ASCII read that
                // returns no rows, and then the records already collected are still written.
                if (batch.records.isEmpty()) {
                    tableError = batch.error
                    break
                }
                records += batch.records
                cursor = batch.records.last().recordNo + 1
                totalRecordsDone += batch.records.size
                onProgress(totalRecordsDone, totalRecords)
            }
            // 取消时正在下的这张表不落盘
            if (cancelledMid) break

            when {
                // The error branch is checked first, so an error after some successful batches
                // discards those records as well.
                tableError != null -> {
                    outcomes += TableOutcome(plan.table, false, 0, 0, 0, null, null, null, null, tableError)
                    onLog(DownloadLogLevel.ERROR, "表 ${plan.table}：$tableError")
                }

                records.isEmpty() -> {
                    val reason = "0 条新数据，未落盘、水位不动"
                    outcomes += TableOutcome(plan.table, true, 0, 0, 0, null, null, null, reason, null)
                    onLog(DownloadLogLevel.INFO, "表 ${plan.table}：0 条新数据，未落盘")
                }

                else -> {
                    val displayName = DownloadNaming.tableName(req.prefix, plan.table)
                    val header = CsvExport.headerBlock(meta, schema)
                    val data = CsvExport.dataBlock(records, schema, caps)
                    // exactFile comes from the incremental watermark. The ".csv" suffix is
                    // stripped before asking the writer for the file, and the result is passed as
                    // the existing target.
                    val existing = plan.exactFile?.removeSuffix(".csv")?.let { writer.fileFor(it) }
                    val res = writer.write(displayName, header, data, req.writeMode, existing, fileTime)
                    val file = res.file
                    if (res.ok && file != null) {
                        // Adds the file's whole length, which includes earlier content if the
                        // write mode kept it.
                        totalBytes += file.length()
                        // 水位推进：仅增量下载，写盘成功后才记
                        if (req.kind == DownloadKind.INCREMENTAL) {
                            // Stores the last record number and the file name. The next
                            // incremental plan starts at that record plus one and reuses this file
                            // unless the watermark is judged stale.
                            watermarks.put(
                                deviceKey,
                                scope,
                                plan.table,
                                DownloadWatermark(records.last().recordNo, file.name)
                            )
                        }
                        // The time range shown is taken from the first and last records actually
                        // written, not from the planned range.
                        val from = records.first().timeText(caps, schema.msOption)
                        val to = records.last().timeText(caps, schema.msOption)
                        outcomes += TableOutcome(
                            plan.table,
                            true,
                            records.size,
                            records.first().recordNo,
                            records.last().recordNo,
                            from,
                            to,
                            file.absolutePath,
                            res.note,
                            null
                        )
                        onLog(
                            DownloadLogLevel.INFO,
                            "表 ${plan.table} 已下载 ${records.size} 条" +
                                "（记录号 ${records.first().recordNo} ~ ${records.last().recordNo}，$from ~ $to）" +
                                "→ ${file.absolutePath}"
                        )
                    } else {
                        val reason = res.error ?: "写文件失败"
                        outcomes += TableOutcome(plan.table, false, 0, 0, 0, null, null, null, null, reason)
                        onLog(DownloadLogLevel.ERROR, "表 ${plan.table}：$reason")
                    }
                }
            }
        }

        // The run counts as ok if at least one table wrote records, or if every outcome is ok, for
        // example when all tables are already up to date. One written table plus one failed table
        // still gives ok true.
        val ok = outcomes.any { it.ok && it.records > 0 } ||
                outcomes.isNotEmpty() && outcomes.all { it.ok }
        val message = buildMessage(outcomes, cancelledMid)
        // A mid-run cancellation forces ok to false even when some tables were written.
        return DownloadReport(ok && !cancelledMid, cancelledMid, outcomes, message, totalBytes)
    }

    // ---------- 计划 ----------

    private suspend fun prepare(
        table: String,
        allTables: List<String>,
        msFlags: List<Int>,
        caps: FirmwareCaps,
        req: DownloadRequest,
        imei: String?,
    ): Plan {
        // A placeholder with zero bounds, returned for failures found before the schema exists.
        val plan = Plan(table, 0, 0, 0, 0)
        // Names are matched case-insensitively, here and when looking up the millisecond flag.
        if (allTables.none { it.equals(table, ignoreCase = true) }) {
            plan.failReason = "设备上没有这张表（可能换了程序）"
            return plan
        }
        // A failed read maps to -1, so a failed read and a negative reply both fail the plan.
        val min = runCatching { client.minRecord(table) }.getOrNull() ?: -1
        val max = runCatching { client.maxRecord(table) }.getOrNull() ?: -1
        if (min < 0 || max < 0) {
            plan.failReason = "读不到记录范围（-get min_record / -get max_record）"
            return plan
        }
        // Only a flag equal to exactly 1 enables milliseconds. An index past the flag list gives
        // null, which counts as off.
        val msOption = msFlags.getOrNull(allTables.indexOfFirst { it.equals(table, ignoreCase = true) }) == 1
        val names = runCatching { client.tableHeader(table) }.getOrNull() ?: emptyList()
        val types = runCatching { client.tableTypes(table) }.getOrNull() ?: emptyList()
        // A failed length read passes 0 to the parser, leaving TableSchemaParser to accept or
        // reject it.
        val recordLength = runCatching { client.recordLength(table) }.getOrNull() ?: 0
        val schema = when (val r = TableSchemaParser.build(table, names, types, recordLength, msOption)) {
            is SchemaResult.Ok -> r.schema
            is SchemaResult.Fail -> {
                plan.failReason = r.reason
                return plan
            }
        }

        val planned = Plan(table, min, max, min, max, schema, msOption)
        onLog(DownloadLogLevel.INFO, "表 $table：设备记录范围 $min ~ $max")
        when (req.kind) {
            DownloadKind.ALL -> {
                planned.start = min
                planned.end = max
            }

            DownloadKind.INCREMENTAL -> {
                var wm = watermarks.get(deviceKey, scope, table)
                // A non-null stale reason discards the watermark. The table then restarts from
                // min, and exactFile stays null so a new file is written.
                val stale = WatermarkRules.staleReason(wm, max, req.prefix, imei)
                if (stale != null) {
                    onLog(DownloadLogLevel.WARN, "表 $table：水位作废（$stale）—— 从最早记录重新下，不沿用旧文件名")
                    wm = null
                }
                planned.exactFile = wm?.file
                // One past the watermark, but never below the device's oldest record. Watermark
                // 120 with min 50 gives 121, while min 200 gives 200.
                planned.start = if (wm != null) maxOf(wm.record + 1, min) else min
                planned.end = max
                // For example, watermark 500 and max 500 give start 501, so the table is skipped
                // with no reads.
                if (planned.start > planned.end) {
                    planned.skipReason = "已是最新（水位 ${wm?.record ?: 0} ≥ 设备最大 $max）"
                }
            }

            DownloadKind.LATEST_N -> {
                planned.end = max
                // max 1000 with latestCount 100 gives 901, clamped up to min. A latestCount of 0
                // or less makes start max+1, so the loop reads nothing and the table ends as zero
                // new data.
                planned.start = maxOf(max - req.latestCount + 1, min)
            }

            DownloadKind.RANGE -> {
                // Rejected only when there is no overlap. Otherwise both ends are clamped, so a
                // device range of 100~500 and a request of 50~200 give 100~200.
                if (req.fromRecord > max || req.toRecord < min) {
                    plan.failReason =
                        "指定区间 ${req.fromRecord}~${req.toRecord} 不在设备范围 $min~$max 内"
                    return plan
                }
                planned.start = req.fromRecord.coerceIn(min, max)
                planned.end = req.toRecord.coerceIn(min, max)
            }

            DownloadKind.PERIOD -> {
                // locatePeriod sets failReason on planned before returning null, so returning
                // planned carries the failure into run.
                val range = locatePeriod(planned, caps, req) ?: return planned
                planned.start = range.first
                planned.end = range.second
            }
        }
        return planned
    }

    /** 把时间区间定位成记录号区间。左右各放一条余量。 */
    private suspend fun locatePeriod(plan: Plan, caps: FirmwareCaps, req: DownloadRequest): Pair<Int, Int>? {
        val schema = plan.schema ?: return null
        val startMs = TimeLocator.parseWallClock(req.startTime)
        val endMs = TimeLocator.parseWallClock(req.endTime)
        if (startMs == null || endMs == null) {
            plan.failReason = "起止时间格式应为 2026-10-19 09:00[:00]"
            return null
        }
        if (endMs < startMs) {
            plan.failReason = "结束时间早于起始时间"
            return null
        }
        // The oldest and newest records' times give the locator its bounds. Each call is a
        // separate one-record device read.
        val minTime = readTimeText(plan.table, plan.min, schema, caps)
        val maxTime = readTimeText(plan.table, plan.max, schema, caps)
        if (minTime == null || maxTime == null) {
            plan.failReason = "读不出设备的最早/最新记录时间，改用按记录号下载"
            return null
        }
        onLog(DownloadLogLevel.INFO, "表 ${plan.table}：设备记录范围 ${plan.min} ~ ${plan.max}（最早 $minTime、最新 $maxTime）")
        // The locator receives a reader that fetches one record's time by number, so every step of
        // its search costs a device round trip.
        val locator = TimeLocator(
            plan.min,
            plan.max,
            TimeLocator.parseWallClock(minTime),
            TimeLocator.parseWallClock(maxTime),
            { record -> readTimeText(plan.table, record, schema, caps) },
            { message -> onLog(DownloadLogLevel.INFO, "表 ${plan.table}：$message") },
        )
        // 起点往前、终点往后各放 TIME_RANGE_PAD_RECORDS 条余量，再夹到设备范围内
        val startRecord = locator.firstAtOrAfter(startMs)
        val endRecord = locator.lastAtOrBefore(endMs)
        if (startRecord != null && endRecord != null) {
            // Example: located records 205 and 310, with min 100 and max 400, become 204~311. At
            // either device edge the padding is clamped away.
            val from = maxOf(startRecord.record - TIME_RANGE_PAD_RECORDS, plan.min)
            val to = minOf(endRecord.record + TIME_RANGE_PAD_RECORDS, plan.max)
            // This happens when the located first record lies after the located last one, as when
            // the period falls between two consecutive records.
            if (from > to) {
                plan.failReason = "所选时间段内没有记录（定位到 $from ~ $to）"
                return null
            }
            // These two checks only log; the range was already clamped by the locator results.
            if (startMs < (TimeLocator.parseWallClock(minTime) ?: Long.MIN_VALUE)) {
                onLog(DownloadLogLevel.INFO, "表 ${plan.table}：起始时间早于设备最早记录 ${plan.min}（$minTime），已从最早记录开始")
            }
            if (endMs > (TimeLocator.parseWallClock(maxTime) ?: Long.MAX_VALUE)) {
                onLog(DownloadLogLevel.INFO, "表 ${plan.table}：结束时间晚于设备最新记录 ${plan.max}（$maxTime），已取到最新")
            }
            return from to to
        } else {
            // Reached when either search found no record on its side of the requested time.
            plan.failReason = "所选时间整段落在设备记录范围之外"
            return null
        }
    }

    /** 读一条记录的时间文本（用于按时间段定位，不是正式数据）。 */
    private suspend fun readTimeText(table: String, record: Int, schema: TableSchema, caps: FirmwareCaps): String? {
        // In binary mode, reads a single record of recordLength bytes with a timeout from that
        // length, then settles the link just as readBatch does after each chunk.
        if (isRawMode) {
            val bin = runCatching {
                client.rawChunk(table, record, 1, schema.recordLength, timeoutFor(schema.recordLength))
            }.getOrNull() ?: return null
            client.settle()
            val decoded = RawRecordDecoder.decode(bin.bytes, schema, caps)
            return decoded.records.firstOrNull()?.timeText(caps, schema.msOption)
        }
        val rs = runCatching { client.records(table, record, 1) }.getOrNull() ?: return null
        // In ASCII mode, the first field of the first returned row is taken as the record's time
        // text.
        return rs.rows.firstOrNull()?.firstOrNull()
    }

    // ---------- 读 ----------

    /** 一个批次读回的结果。 */
    private class Batch(val records: List<RawRecord>, val bytes: Long, val error: String? = null)

    /**
     * 本批读多少条：老档固定 [LEGACY_BATCH_RECORDS]；二进制档按 batchBytes（至少 1024）折算成条数，
     * 至少 1 条，且不超过 [MAX_BATCH_RECORDS] 和剩余条数。
     */
    private suspend fun perBatch(schema: TableSchema, req: DownloadRequest, remaining: Int): Int {
        /**
         * Example for binary mode: batchBytes 512 is raised to 1024. With recordLength 100 that
         * gives 10 records, and with 4 remaining it gives 4. A record longer than the target still
         * yields 1.
         */
        if (!isRawMode) return minOf(LEGACY_BATCH_RECORDS, remaining)
        val target = maxOf(req.batchBytes, 1024)
        val byTarget = maxOf(target / schema.recordLength, 1)
        return minOf(byTarget, minOf(MAX_BATCH_RECORDS, remaining))
    }

    /**
     * 读一批。
     * - 二进制档：收不全（短包或解码截断）时重发一次同一批，取解出记录较多的一次；
     *   仍不完整就按已解出的完整记录继续。
     * - ASCII 档：交给 [readBatchAscii]。
     */
    private suspend fun readBatch(plan: Plan, schema: TableSchema, start: Int, quantity: Int, caps: FirmwareCaps): Batch {
        if (!isRawMode) return readBatchAscii(plan, start, quantity)
        val wantBytes = schema.recordLength * quantity
        val timeout = timeoutFor(wantBytes)
        // A failure on the first request fails the batch with no retry. A failure on the retry
        // below is ignored and keeps the first result.
        var bin = try {
            client.rawChunk(plan.table, start, quantity, wantBytes, timeout)
        } catch (e: Throwable) {
            return Batch(emptyList(), 0, "读取失败：${e.message}")
        }
        client.settle()
        var decoded = RawRecordDecoder.decode(bin.bytes, schema, caps)
        // 收满且解码无截断才算完整
        if (bin.complete && !decoded.truncated) {
            return Batch(decoded.records, bin.bytes.size.toLong())
        }
        onLog(
            DownloadLogLevel.WARN,
            "表 ${plan.table} 记录 $start 起 $quantity 条：只收到 ${bin.bytes.size}/$wantBytes 字节，重发一次取较长者"
        )
        // 重发同一批
        val retry = runCatching {
            client.rawChunk(plan.table, start, quantity, wantBytes, timeout)
        }.getOrNull()
        if (retry != null) {
            client.settle()
            val again = RawRecordDecoder.decode(retry.bytes, schema, caps)
            // The retry is kept only when it decodes strictly more records, so a tie keeps the
            // first response.
            if (again.records.size > decoded.records.size) {
                // 较长者为准
                decoded = again
                bin = retry
            }
        }
        if (!(bin.complete && !decoded.truncated)) {
            onLog(
                DownloadLogLevel.ERROR,
                "表 ${plan.table} 记录 $start 起 $quantity 条仍不完整（${bin.bytes.size}/$wantBytes 字节），" +
                    "按已收到的 ${decoded.records.size} 条完整记录继续"
            )
        }
        // A still-incomplete batch returns only its whole records. The caller then continues from
        // the last of them; with none it fails the table.
        return Batch(
            decoded.records, bin.bytes.size.toLong(),
            if (decoded.records.isEmpty()) "读取失败：记录 $start 起 $quantity 条两次都不完整（${bin.bytes.size}/$wantBytes 字节）" else null,
        )
    }

    private suspend fun readBatchAscii(plan: Plan, start: Int, quantity: Int): Batch {
        val rs = try {
            client.records(plan.table, start, quantity)
        } catch (e: Throwable) {
            return Batch(emptyList(), 0, "读取失败：${e.message}")
        }
        val records = RawRecordDecoder.decodeAscii(rs.rows)
        // No rows returns an empty batch with no error. run then treats the table as finished and
        // writes whatever earlier batches produced.
        if (rs.rows.isEmpty() && start <= plan.end) return Batch(emptyList(), 0) // 没有回行，本表到此为止
        // An estimate used only for the budget: each field's length plus one. For example, a row
        // ["a","bc"] counts 5 bytes.
        val bytes = rs.rows.sumOf { row -> row.sumOf { it.length + 1 } }.toLong()
        return Batch(records, bytes)
    }

    /** 二进制批的读取超时：5 s 起，每 8 字节加 1 ms，上限 30 s。 */
    private fun timeoutFor(expectedBytes: Int): Long {
        // Example: 80000 expected bytes give 10000 + 5000 = 15000 ms. From 200000 bytes up, the
        // 30000 ms cap applies.
        return (expectedBytes / 8L + 5000L).coerceIn(5000L, 30_000L)
    }

    // ---------- 连通与身份 ----------

    /** 最多问两次 `-get datalogger name`，有非空答复就返回。 */
    private suspend fun probe(): String? {
        // A thrown call and a blank answer count alike as no response.
        repeat(2) {
            val name = runCatching { client.dataloggerName() }.getOrNull()
            if (!name.isNullOrBlank()) return name
        }
        return null
    }

    private data class ProgramIdentity(val name: String, val length: String, val crc: String)

    /** 程序身份：支持 main_file_info 的固件取名字/长度/CRC16，否则取运行中文件的名字和大小。 */
    private suspend fun readProgramIdentity(caps: FirmwareCaps): ProgramIdentity {
        /**
         * Falls through to the file list when the main_file_info call fails, not only when the
         * firmware lacks it.
         */
        if (caps.hasMainFileInfo) {
            val mf = runCatching { client.mainFileInfo() }.getOrNull()
            if (mf != null) return ProgramIdentity(mf.name, mf.length.toString(), mf.crc16)
        }
        /**
         * Takes the first file marked running. With none, or a failed listing, every field is an
         * empty string, and the fallback never supplies a CRC.
         */
        val running = runCatching { client.listFiles() }.getOrNull()?.firstOrNull { it.running }
            ?: return ProgramIdentity("", "", "")
        return ProgramIdentity(running.name, running.size.toString(), "")
    }

    // Used only during planning, before any reads. Every plan is reported as not ok and marked
    // cancelled.
    private fun cancelledReport(plans: List<Plan>): DownloadReport {
        val outcomes = plans.map {
            TableOutcome(it.table, false, 0, 0, 0, null, null, null, "已取消", null)
        }
        return DownloadReport(false, true, outcomes, "已取消，未写入任何文件")
    }

    // Outcomes are split into written (ok with records), empty (ok with zero records, including
    // skipped tables) and failed. The head is chosen in that order: cancelled, then only empty,
    // then nothing written.
    private fun buildMessage(outcomes: List<TableOutcome>, cancelled: Boolean): String {
        val ok = outcomes.filter { it.ok && it.records > 0 }
        val empty = outcomes.filter { it.ok && it.records == 0 }
        val failed = outcomes.filter { !it.ok }
        val total = ok.sumOf { it.records }
        val head = when {
            cancelled -> "已取消：已写入 ${ok.size} 张表 / $total 条，正在下的那张表不留半成品"
            ok.isEmpty() && empty.isNotEmpty() -> "没有新数据（${empty.size} 张表都是 0 条）"
            ok.isEmpty() -> "下载失败"
            else -> "已下载 ${ok.size} 张表 / $total 条记录"
        }
        val tail = buildString {
            // Empty tables are named only when some table was written; otherwise the head already
            // covers them.
            if (empty.isNotEmpty() && ok.isNotEmpty()) {
                append("；").append(empty.joinToString("、") { it.table }).append(" 无新数据")
            }
            if (failed.isNotEmpty()) {
                append("；").append(failed.joinToString("、") { "${it.table}失败" })
            }
        }
        return head + tail
    }

    // ---------- 小工具 ----------

    /** 按名不分大小写取状态值，空白当没有。 */
    private fun statusValue(status: Map<String, String>, key: String): String? =
        status.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value?.takeIf { it.isNotBlank() }
}
