/*
 * Starts and supervises a firmware flash driven by Compose state. requestStart looks up critical
 * upgrade hints for the chosen index, model and file. With none it calls startFlash; otherwise it
 * hands the hints to a confirmation state. startFlash stores the port and model in profiles and
 * resets the shared cancel flag, event list, result, progress, phase and running state. It then
 * launches a coroutine that prepares the image on the IO dispatcher, runs FirmwareFlasher and
 * writes the outcome back, with the guard service running for the whole coroutine. readFirmware
 * loads a picked file's name and bytes, and openUsbTransport chooses which USB serial device the
 * flasher opens.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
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
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.Transport
import com.melvira.tdlogger.core.transport.UsbSerialTransport
import com.melvira.tdlogger.core.usb.UsbDevices
import com.melvira.tdlogger.core.usb.UsbProbe
import com.melvira.tdlogger.service.FirmwareGuardService
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns only the critical hints. A missing index, or a model that the index does not know, gives
 * an empty list, and then requestStart flashes without asking.
 */
private fun criticalHints(
    indexState: MutableState<FirmwareIndex?>,
    modelState: MutableState<String>,
    fileNameState: MutableState<String?>,
    deviceVersionState: MutableState<String>,
): List<UpgradeHints.Match> {
    val index = indexState.value ?: return emptyList()
    val model = index.model(modelState.value) ?: return emptyList()
    // The target version comes from the picked file's name. When no version entry matches it,
    // matched is null, so version hints are empty and no publish date is passed.
    val version = FirmwareModels.versionOf(fileNameState.value)
    val matched = model.matches(version)
    // The version the device reports is the source; the picked file is the target.
    return UpgradeHints.applicable(
        modelHints = model.hints,
        versionHints = matched?.hints.orEmpty(),
        sourceVersion = deviceVersionState.value.ifBlank { null },
        targetVersion = version,
        targetPublishedAt = matched?.publishedAt,
    ).filter { it.hint.critical }
}

// Critical upgrade hints are shown for confirmation instead of starting the flash right away.
internal fun requestStart(
    indexState: MutableState<FirmwareIndex?>,
    modelState: MutableState<String>,
    fileNameState: MutableState<String?>,
    deviceVersionState: MutableState<String>,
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
    // Hints are computed from the state values at the moment of the request, so changing the model
    // or file after the dialog appears does not update them.
    val hints = criticalHints(indexState, modelState, fileNameState, deviceVersionState)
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
        // The flag is cleared before the hints are published, so a confirmation left over from an
        // earlier request does not carry into this one.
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
    // Without loaded bytes nothing happens: no state is reset and nothing is logged.
    val original = firmwareBytes.value ?: return
    val port = portText.value.orEmpty()
    // A blank port is not saved, so the port stored earlier in profiles stays.
    if (port.isNotBlank()) container.profiles.firmwarePort = port
    // The model is saved trimmed and uppercased, for example " dl800 " becomes "DL800". Blank text
    // makes normalizeModel return null, and the raw text is stored instead.
    container.profiles.firmwareModel = normalizeModel(modelText.value) ?: modelText.value
    // Cleared before launch, so a cancel left from the previous run cannot stop this one at its
    // first check.
    cancelled.set(false)
    events.clear()
    result.value = null
    // Progress is set to -1 before the flasher reports anything, so the previous run's value is
    // not shown.
    progress.value = -1f
    phase.value = "准备"
    // Set synchronously, before the coroutine starts, so the UI reads the flash as running at
    // once.
    running.value = true
    val modelLabel = modelText.value
    val fileLabel = fileName.value
    AppLog.info("固件", "开始升级 · $modelLabel · ${fileLabel ?: "未命名"} · ${original.size} 字节")
    // port was read before launch, so the transport lambda opens the port chosen at start even if
    // portText changes during the flash.
    scope.launch {
        // Started inside the coroutine and stopped in finally, so the service stops after success,
        // after a failed result and after an exception.
        FirmwareGuardService.start(context)
        try {
            // Preparation runs off the main thread on the IO dispatcher. The loaded bytes in
            // firmwareBytes are not replaced.
            val prepared = withContext(Dispatchers.IO) { prepareFirmware(original) }
            // An unrecognised shape only logs a warning; flashing continues with the prepared
            // bytes.
            if (prepared.shape == FirmwareCrypto.Shape.UNKNOWN) {
                logAsync(scope, events, FlashLevel.WARN,
                    "⚠ 无法识别的固件格式：将按文件原始字节写入。若升级后设备无法启动，请改用厂商发布的固件文件重升一次")
            }
            // The flasher gets the base model when FirmwareModels knows one, otherwise the text
            // exactly as typed.
            val flasher = FirmwareFlasher(
                firmware = prepared.bytes,
                model = FirmwareModels.base(modelText.value) ?: modelText.value,
                verifyCommand = CollectorCommands.dataloggerName(),
                openTransport = { openFlashTransport(context, port, scope, events) },
                cancelled = CancelledCheck(cancelled),
                onProgress = FlashEventHandler(scope, events, context, progress, phase),
            )
            // run suspends until flashing ends. Only after it returns are result and running
            // updated.
            val flashResult = flasher.run()
            result.value = flashResult
            running.value = false
            if (flashResult.ok) {
                AppLog.info("固件", "升级成功 · ${modelText.value} · ${flashResult.message}")
            } else {
                AppLog.error("固件", "升级失败 · ${modelText.value} · ${flashResult.message}（已写入 ${flashResult.sentBytes} 字节）")
            }
        } catch (error: Exception) {
            // Any exception thrown during preparation or flashing becomes a failed result and
            // clears running, so the UI leaves the running state.
            result.value = FlashResult.fail("升级中断：${errorText(error)}")
            running.value = false
            AppLog.error("固件", "升级中断 · ${modelText.value}", error)
        } finally {
            FirmwareGuardService.stop(context)
        }
    }
}

/**
 * Returns the display name paired with the whole file read into memory.
 */
internal fun readFirmware(context: Context, uri: Uri): Pair<String, ByteArray> {
    // Name lookup failures fall back to a default name, but an unreadable stream throws
    // IOException.
    val name = runCatching {
        // Reads the first column of the first row. An empty cursor, a null cursor or a thrown
        // error all lead to the default name below.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: "固件文件.bin"
    // A null stream is turned into an IOException, so callers receive either bytes or an
    // exception, never null.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IOException("无法读取该文件")
    return name to bytes
}

/**
 * For example " dl300 " gives "DL300"; null and whitespace-only input give null.
 */
internal fun normalizeModel(raw: String?): String? {
    // Blank or null input becomes null.
    return raw?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
}

/**
 * 取「刷机用的 USB 串口」：
 * - 预选仍插着（按设备名）→ 用它；
 * - 否则只插着一个设备 → 用它；
 * - 否则 CP210x（VID 0x10C4）正好一枚 → 用它；
 * - 都不唯一就返回 null。
 * 未获授权时只记一条警告，仍返回串口。
 */
internal suspend fun openUsbTransport(
    context: Context,
    preferred: String,
    log: (FlashLevel, String) -> Unit,
): Transport? {
    // The device list is read on the IO dispatcher.
    val devs = withContext(Dispatchers.IO) { UsbDevices.list(context) }
    // An empty preferred name skips the lookup, so still stays null.
    val still = preferred.takeIf { it.isNotEmpty() }
        ?.let { name -> devs.firstOrNull { it.deviceName == name } }
    // 0x10C4：Silicon Labs（CP210x）
    val silicon = devs.filter { it.vendorId == UsbDevices.CP210X_VENDOR }
    // Tried in order: the still-attached preferred device, the only attached device, then the only
    // CP210x; several candidates with no unique match give null.
    val picked: UsbProbe = still
        ?: devs.singleOrNull()
        ?: silicon.singleOrNull()
        ?: return null
    // Logged only when auto-picked, noting when the preferred device has gone.
    if (still == null) {
        // Only the last path segment of the device name is logged, for example
        // "/dev/bus/usb/001/002" appears as "002".
        log(
            FlashLevel.INFO,
            "开串口 ${picked.chip} · ${picked.deviceName.substringAfterLast('/')}" +
                if (preferred.isNotEmpty()) "（原先选的 $preferred 已不在）" else "",
        )
    }
    // Missing permission only logs a warning; the transport is still returned, so sending waits on
    // the user allowing access.
    if (!UsbDevices.hasPermission(context, picked.deviceName)) {
        // The warning goes through the same log callback as the device message, so it appears in
        // the flash events.
        log(FlashLevel.WARN, "等待在系统弹窗中点击「允许」，未获得授权前无法发送数据")
    }
    // The transport is built but not opened here; the link target carries the picked device name.
    return UsbSerialTransport(
        context,
        LinkTarget(LinkKind.USB, "USB 串口 · ${picked.chip} · 921600 8N1", picked.deviceName),
    )
}
