package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melvira.tdlogger.core.firmware.FirmwareIndex
import com.melvira.tdlogger.core.firmware.FirmwareModels
import com.melvira.tdlogger.core.firmware.FirmwareRepo
import com.melvira.tdlogger.core.firmware.FirmwareVersion
import com.melvira.tdlogger.core.firmware.FlashEvent
import com.melvira.tdlogger.core.firmware.FlashLevel
import com.melvira.tdlogger.core.firmware.FlashPhase
import com.melvira.tdlogger.core.firmware.FlashResult
import com.melvira.tdlogger.core.firmware.UpgradeHints
import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.core.usb.UsbProbe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 从文件名推断型号；只有 FirmwareModels 给出结果时才覆盖当前型号并标记为自动填充。
fun adoptFileModel(
    model: MutableState<String>,
    modelTouched: MutableState<Boolean>,
    modelAutoFilled: MutableState<Boolean>,
    fileName: String,
) {
    val adopted = FirmwareModels.adoptFromFile(fileName, model.value, modelTouched.value) ?: return
    // If normalizeModel returns null, the adopted value is stored as is.
    model.value = normalizeModel(adopted) ?: adopted
    modelAutoFilled.value = true
}


private const val LOG_MAX = 150

private fun logMain(log: SnapshotStateList<FlashEvent>, level: FlashLevel, message: String) {
    // Trim one entry before appending, so the list never grows past LOG_MAX + 1 (151) entries.
    // Every entry is tagged FlashPhase.OPEN, whatever the message is.
    if (log.size > LOG_MAX) log.removeAt(0)
    log.add(FlashEvent(FlashPhase.OPEN, level, message))
}

// 在给定 scope 中启动协程追加日志。
fun logAsync(scope: kotlinx.coroutines.CoroutineScope, log: SnapshotStateList<FlashEvent>, level: FlashLevel, message: String) {
    // The list is changed only inside a coroutine on this scope, not on the caller's thread.
    scope.launch { logMain(log, level, message) }
}

// 仅在手动刷新时清除旧错误、记录日志并显示失败原因。
fun loadIndex(
    scope: kotlinx.coroutines.CoroutineScope,
    indexLoading: MutableState<Boolean>,
    ctx: Context,
    indexError: MutableState<String?>,
    index: MutableState<FirmwareIndex?>,
    manual: Boolean,
) {
    // A load that is already running makes this call do nothing, so one load does not cut across
    // another.
    if (indexLoading.value) return
    scope.launch {
        indexLoading.value = true
        // Only a manual refresh clears the old error up front; an automatic load leaves it shown
        // until the result arrives.
        if (manual) indexError.value = null
        // Automatic loads pass true here, manual refreshes pass false.
        FirmwareRepo.loadIndex(ctx, !manual)
            .onSuccess {
                index.value = it
                // A success clears any error, even on automatic loads.
                indexError.value = null
                if (manual) AppLog.info("固件", "已获取固件清单（${it.generatedAt}）")
            }
            .onFailure { if (manual) indexError.value = errorText(it) }
        // Loading is cleared after both success and failure, so later calls are allowed again.
        indexLoading.value = false
    }
}

/**
 * Downloads one server version. On success it replaces the picked file, marks the source as SERVER
 * and may auto-fill the model. On failure the previous file is kept.
 */
internal fun fetchFromServer(
    scope: kotlinx.coroutines.CoroutineScope,
    downloading: MutableState<String?>,
    downloadProgress: MutableState<Pair<Long, Long>?>,
    fileError: MutableState<String?>,
    fileName: MutableState<String?>,
    fileBytes: MutableState<ByteArray?>,
    pickedFrom: MutableState<FirmwareSource?>,
    model: MutableState<String>,
    modelTouched: MutableState<Boolean>,
    modelAutoFilled: MutableState<Boolean>,
    version: FirmwareVersion,
) {
    // Only one download at a time; the state holds the version string being fetched.
    if (downloading.value != null) return
    scope.launch {
        downloading.value = version.version
        downloadProgress.value = null
        fileError.value = null
        FirmwareRepo.download(version, DownloadProgressReporter(downloadProgress))
            .onSuccess { bytes ->
                fileName.value = version.file.substringAfterLast('/')
                fileBytes.value = bytes
                pickedFrom.value = FirmwareSource.SERVER
                fileError.value = null
                // The model is inferred from the last path segment of version.file, e.g.
                // "builds/v2/abc.bin" gives "abc.bin".
                adoptFileModel(model, modelTouched, modelAutoFilled, fileName.value.orEmpty())
                AppLog.info("固件", "已从服务器下载 ${version.version}（${bytes.size} 字节，sha256 校验通过）")
            }
            .onFailure {
                fileError.value = "获取失败：${errorText(it)}"
                AppLog.warn("固件", "从服务器获取 ${version.version} 失败：${errorText(it)}")
            }
        // Both states are cleared after either outcome so the next fetch is allowed.
        downloading.value = null
        downloadProgress.value = null
    }
}
