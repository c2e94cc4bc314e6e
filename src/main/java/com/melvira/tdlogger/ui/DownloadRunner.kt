/*
 * Runs one download and mirrors its results into Compose states supplied by the caller. It builds
 * a DownloadEngine whose log, progress and cancel callbacks read and write those states, turns the
 * form fields into a DownloadRequest, and stores the engine's report. If DownloadTarget is
 * enabled, the CSV files named in the report that still exist are then copied on the IO
 * dispatcher. Each normal return clears running and then bumps markTick.
 */
package com.melvira.tdlogger.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.download.CsvFileWriter
import com.melvira.tdlogger.core.download.DownloadEngine
import com.melvira.tdlogger.core.download.DownloadLogLevel
import com.melvira.tdlogger.core.download.DownloadPaths
import com.melvira.tdlogger.core.download.DownloadReport
import com.melvira.tdlogger.core.download.DownloadRequest
import com.melvira.tdlogger.core.download.WatermarkStore
import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.data.DeviceEntry
import com.melvira.tdlogger.data.DownloadTarget
import com.melvira.tdlogger.data.SaveResult

import java.io.File


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 运行一次下载，结果写回各界面状态。 */
internal suspend fun runDownload(
    container: AppContainer,
    context: Context,
    watermarks: WatermarkStore,
    deviceKey: String,
    tables: List<String>,
    namePrefix: String,
    device: DeviceEntry?,
    logLines: SnapshotStateList<Pair<DownloadLogLevel, String>>,
    doneCount: MutableState<Int>,
    totalCount: MutableState<Int>,
    cancelRequested: MutableState<Boolean>,
    mode: MutableState<DownloadMode>,
    latestCount: MutableState<String>,
    fromRecord: MutableState<String>,
    toRecord: MutableState<String>,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    conflict: MutableState<ConflictPolicy>,
    probedModel: MutableState<String?>,
    imei: MutableState<String?>,
    report: MutableState<DownloadReport?>,
    savedInfo: MutableState<SaveResult?>,
    running: MutableState<Boolean>,
    markTick: MutableState<Int>,
) {
    // onLog adds every line to logLines but forwards only INFO, WARN and ERROR to AppLog.
    // isCancelled reads cancelRequested on each call, so the engine sees the UI's current value.
    val engine = DownloadEngine(
        client = container.client,
        writer = CsvFileWriter(DownloadPaths.folder(context)),
        watermarks = watermarks,
        deviceKey = deviceKey,
        onLog = { level, text ->
            logLines.add(level to text)
            // 同步进全局日志，级别一一对应。
            when (level) {
                DownloadLogLevel.INFO -> AppLog.info("下载", text)
                DownloadLogLevel.WARN -> AppLog.warn("下载", text)
                DownloadLogLevel.ERROR -> AppLog.error("下载", text)
                else -> Unit
            }
        },
        onProgress = { done, total -> doneCount.value = done; totalCount.value = total },
        isCancelled = { cancelRequested.value },
    )
    // Numbers that fail toIntOrNull become 0, and they are not trimmed: " 50" gives 0, while the
    // time fields are trimmed. modelLabel prefers the device's model, then the probed model, then
    // "".
    val request = DownloadRequest(
        tables = tables,
        kind = mode.value.toKind(),
        latestCount = latestCount.value.toIntOrNull() ?: 0,
        fromRecord = fromRecord.value.toIntOrNull() ?: 0,
        toRecord = toRecord.value.toIntOrNull() ?: 0,
        startTime = startTime.value.trim(),
        endTime = endTime.value.trim(),
        writeMode = conflict.value.toWriteMode(),
        prefix = namePrefix,
        stationName = container.activeStationName ?: "",
        deviceName = device?.name ?: "",
        modelLabel = device?.model ?: probedModel.value ?: "",
        imei = imei.value,
    )
    // 把一切异常兜住写进报告，不让它从协程里抛出。
    report.value = try {
        // Any Throwable becomes a report whose message carries errorText(t), so a report is always
        // set and nothing is thrown from here.
        engine.run(request)
    } catch (t: Throwable) {
        DownloadReport(false, false, emptyList(), "下载失败：${errorText(t)}")
    }
    // 把结果汇总进全局日志（成功/失败/取消各记一条）。
    report.value?.let {
        val msg = it.message ?: ""
        // ok is tested before cancelled. The success line counts only outcomes marked ok, e.g. 3
        // good tables of 4 gives "3 张表成功".
        when {
            it.ok -> AppLog.info("下载", "下载结束 · ${it.outcomes.count { o -> o.ok }} 张表成功${if (msg.isBlank()) "" else " · $msg"}")
            it.cancelled -> AppLog.warn("下载", "下载被取消")
            else -> AppLog.error("下载", "下载失败：$msg")
        }
    }
    // With the external target off, the run ends here and the CSVs stay only in the DownloadPaths
    // folder.
    if (!DownloadTarget.isEnabled(context)) { running.value = false; markTick.value++; return }

    // ── 把本次写出且仍存在的 CSV 另存到外部目录 ──
    val privatePaths = (report.value?.outcomes ?: emptyList()).mapNotNull { it.path }
    // Outcomes without a path and files that no longer exist are dropped. If none remain,
    // savedInfo is left untouched.
    val privateFiles = privatePaths.map { File(it) }.filter { it.exists() }
    if (privateFiles.isEmpty()) { running.value = false; markTick.value++; return }
    // CopyFilesAction is passed as the block of withContext, so it runs on Dispatchers.IO and
    // yields the SaveResult.
    savedInfo.value = withContext(Dispatchers.IO, CopyFilesAction(context, privateFiles))
    // A null savedInfo fails the ok check and logs the warning branch.
    if (savedInfo.value?.ok == true) AppLog.info("下载", "已另存 ${savedInfo.value?.copied} 个文件到「${savedInfo.value?.folder}」")
    else AppLog.warn("下载", "另存到外部目录失败：${savedInfo.value?.summary}")
    running.value = false
    markTick.value++
}
