package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.firmware.FirmwareCrypto
import com.melvira.tdlogger.core.firmware.FirmwareFlasher
import com.melvira.tdlogger.core.firmware.FirmwareIndex
import com.melvira.tdlogger.core.firmware.FirmwareModels
import com.melvira.tdlogger.core.firmware.FlashEvent
import com.melvira.tdlogger.core.firmware.FlashLevel
import com.melvira.tdlogger.core.firmware.FlashResult
import com.melvira.tdlogger.core.firmware.UpgradeHints
import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.core.protocol.CollectorCommands
import com.melvira.tdlogger.service.FirmwareGuardService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun criticalHints(
    indexState: MutableState<FirmwareIndex?>,
    modelState: MutableState<String>,
    fileNameState: MutableState<String?>,
    channelState: MutableState<String>,
): List<UpgradeHints.Match> {
    val index = indexState.value ?: return emptyList()
    val model = index.model(modelState.value) ?: return emptyList()
    val version = FirmwareModels.versionOf(fileNameState.value)
    val matched = model.matches(version)
    // channelState holds the firmware version the device reports (source); the picked file is the target.
    return UpgradeHints.applicable(
        modelHints = model.hints,
        versionHints = matched?.hints.orEmpty(),
        sourceVersion = channelState.value.ifBlank { null },
        targetVersion = version,
        targetPublishedAt = matched?.publishedAt,
    ).filter { it.hint.critical }
}

// Critical upgrade hints are shown for confirmation instead of starting the flash right away.
internal fun requestStart(
    indexState: MutableState<FirmwareIndex?>,
    modelState: MutableState<String>,
    fileNameState: MutableState<String?>,
    channelState: MutableState<String>,
    container: AppContainer,
    cancelled: AtomicBoolean,
    events: SnapshotStateList<FlashEvent>,
    scope: CoroutineScope,
    firmwareBytes: MutableState<ByteArray?>,
    portText: MutableState<String?>,
    result: MutableState<FlashResult?>,
    progress: MutableState<Float>,
    phase: MutableState<String>,
    running: MutableState<Boolean>,
    context: Context,
    confirmFlag: MutableState<Boolean>,
    confirmHints: MutableState<List<UpgradeHints.Match>>,
) {
    val hints = criticalHints(indexState, modelState, fileNameState, channelState)
    if (hints.isEmpty()) {
        startFlash(
            container = container,
            cancelled = cancelled,
            events = events,
            scope = scope,
            firmwareBytes = firmwareBytes,
            portText = portText,
            modelText = modelState,
            result = result,
            progress = progress,
            phase = phase,
            running = running,
            fileName = fileNameState,
            context = context,
        )
    } else {
        confirmFlag.value = false
        confirmHints.value = hints
    }
}

internal fun startFlash(
    container: AppContainer,
    cancelled: AtomicBoolean,
    events: SnapshotStateList<FlashEvent>,
    scope: CoroutineScope,
    firmwareBytes: MutableState<ByteArray?>,
    portText: MutableState<String?>,
    modelText: MutableState<String>,
    result: MutableState<FlashResult?>,
    progress: MutableState<Float>,
    phase: MutableState<String>,
    running: MutableState<Boolean>,
    fileName: MutableState<String?>,
    context: Context,
) {
    val original = firmwareBytes.value ?: return
    val port = portText.value.orEmpty()
    if (port.isNotBlank()) container.profiles.firmwarePort = port
    container.profiles.firmwareModel = normalizeModel(modelText.value) ?: modelText.value
    cancelled.set(false)
    events.clear()
    result.value = null
    progress.value = -1f
    phase.value = "准备"
    running.value = true
    val modelLabel = modelText.value
    val fileLabel = fileName.value
    AppLog.info("固件", "开始升级 · $modelLabel · ${fileLabel ?: "未命名"} · ${original.size} 字节")
    scope.launch {
        FirmwareGuardService.start(context)
        try {
            val prepared = withContext(Dispatchers.IO) { prepareFirmware(original) }
            if (prepared.shape == FirmwareCrypto.Shape.UNKNOWN) {
                logAsync(scope, events, FlashLevel.WARN,
                    "⚠ 无法识别的固件格式：将按文件原始字节写入。若升级后设备无法启动，请改用厂商发布的固件文件重升一次")
            }
            val flasher = FirmwareFlasher(
                firmware = prepared.bytes,
                model = FirmwareModels.base(modelText.value) ?: modelText.value,
                datalogger = CollectorCommands.dataloggerName(),
                deviceWrite = { openFlashTransport(context, port, scope, events) },
                cancelled = CancelledCheck(cancelled),
                onProgress = FlashEventHandler(scope, events, context, progress, phase),
            )
            val flashResult = flasher.run()
            result.value = flashResult
            running.value = false
            if (flashResult.ok) {
                AppLog.info("固件", "升级成功 · ${modelText.value} · ${flashResult.message}")
            } else {
                AppLog.error("固件", "升级失败 · ${modelText.value} · ${flashResult.message}（已写入 ${flashResult.sentBytes} 字节）")
            }
        } catch (error: Exception) {
            result.value = FlashResult.fail("升级中断：${errorText(error)}")
            running.value = false
            AppLog.error("固件", "升级中断 · ${modelText.value}", error)
        } finally {
            FirmwareGuardService.stop(context)
        }
    }
}
