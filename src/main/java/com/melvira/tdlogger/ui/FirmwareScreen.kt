/*
 * Drives the firmware upgrade screen. FirmwareScreen keeps all of its state in remembered Compose
 * values. The top-level helpers receive those same MutableState objects and write their results
 * back into them from coroutines on the screen's scope. The firmware index loads once on entry and
 * again on manual refresh. A server download or a picked local file fills fileName and fileBytes
 * and may switch the model through adoptFileModel. Starting goes through requestStart, and the
 * confirmation dialog's confirm button calls startFlash. The in-flight markers downloading and
 * indexLoading stop a second start of the same work.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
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
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MonoText
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Warn
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

// 从文件名推断型号；只有 FirmwareModels 给出结果时才覆盖当前型号并标记为自动填充。
fun adoptFileModel(
    model: MutableState<String>,
    modelTouched: MutableState<Boolean>,
    modelAutoFilled: MutableState<Boolean>,
    fileName: String,
) {
    // When adoptFromFile returns null, the function returns here and model and modelAutoFilled
    // stay as they were; the user's touched flag is passed in for adoptFromFile to weigh.
    val adopted = FirmwareModels.adoptFromFile(fileName, model.value, modelTouched.value) ?: return
    // Stores the normalized form when normalizeModel accepts the name, otherwise the raw adopted
    // string, so a non-null adoption always changes model.
    model.value = normalizeModel(adopted) ?: adopted
    // Drives the model card subtitle that says the model was picked from the file name.
    modelAutoFilled.value = true
}


/**
 * Size limit used by logMain before it appends.
 */
internal const val LOG_MAX = 150

/**
 * Removes at most one entry, the oldest at index 0, per append, and only when the list is already
 * over LOG_MAX; every entry gets FlashPhase.OPEN whatever stage produced it.
 */
private fun logMain(log: SnapshotStateList<FlashEvent>, level: FlashLevel, message: String) {
    if (log.size > LOG_MAX) log.removeAt(0)
    log.add(FlashEvent(FlashPhase.OPEN, level, message))
}

// 在给定 scope 中启动协程追加日志。
fun logAsync(scope: kotlinx.coroutines.CoroutineScope, log: SnapshotStateList<FlashEvent>, level: FlashLevel, message: String) {
    // Runs logMain inside the scope's coroutine instead of on the caller's thread.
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
    // An index load is already in flight, so this call does nothing and does not queue.
    if (indexLoading.value) return
    // Set before the launch, so a second call before the coroutine starts also returns.
    indexLoading.value = true
    // Runs on the screen scope, so leaving the screen cancels the request along with the
    // composition.
    scope.launch {
        if (manual) indexError.value = null
        // The second argument is true for the automatic load and false for a manual one.
        FirmwareRepo.loadIndex(ctx, !manual)
            .onSuccess {
                // A successful load replaces the index and clears any old error in both modes.
                index.value = it
                indexError.value = null
                if (manual) AppLog.info("固件", "已获取固件清单（${it.generatedAt}）")
            }
            .onFailure { if (manual) indexError.value = errorText(it) }
        // Cleared after either outcome, so the refresh buttons and the next loadIndex call work
        // again.
        indexLoading.value = false
    }
}

/**
 * Downloads one listed version and, on success, makes it the selected firmware the same way a
 * picked local file would. `downloading` holds the version string while a fetch runs. It guards
 * against parallel fetches and tells the UI which row shows progress.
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
    // Another version is still downloading, so a tap on any row is ignored.
    if (downloading.value != null) return
    // Set before the launch, so a second tap before the coroutine starts also returns.
    downloading.value = version.version
    // Progress and the previous error are reset inside the coroutine before the repository call
    // starts.
    scope.launch {
        downloadProgress.value = null
        fileError.value = null
        // The reporter writes (done, total) pairs into downloadProgress, and the row label turns
        // them into a percentage.
        FirmwareRepo.download(version, DownloadProgressReporter(downloadProgress))
            .onSuccess { bytes ->
                fileName.value = version.file.substringAfterLast('/')
                // Replaces any earlier bytes, including a local file picked before.
                fileBytes.value = bytes
                pickedFrom.value = FirmwareSource.SERVER
                fileError.value = null
                // Lets the downloaded file's name switch the model, unless adoptFromFile declines.
                adoptFileModel(model, modelTouched, modelAutoFilled, fileName.value.orEmpty())
                AppLog.info("固件", "已从服务器下载 ${version.version}（${bytes.size} 字节，sha256 校验通过）")
            }
            .onFailure {
                // On failure the previous fileName and fileBytes stay selected, and only this
                // message is shown.
                fileError.value = "获取失败：${errorText(it)}"
                AppLog.warn("固件", "从服务器获取 ${version.version} 失败：${errorText(it)}")
            }
        // Both are cleared after success or failure, which re-enables every fetch button and the
        // start button.
        downloading.value = null
        downloadProgress.value = null
    }
}

/**
 * 固件升级：从服务器清单下载或选本地文件、选型号与 USB 串口，看过关键提示后经 USB 刷写；
 * 刷写期间由前台服务保活，离开本页即中止。
 */
@Composable
fun FirmwareScreen(container: AppContainer, onBack: () -> Unit) {
    // Used for the USB probe list, the index load and the picker read.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The screen opens on the server source; a null value would select neither chip.
    val source = remember { mutableStateOf<FirmwareSource?>(FirmwareSource.SERVER) }
    val index = remember { mutableStateOf<FirmwareIndex?>(null) }
    val indexLoading = remember { mutableStateOf(false) }
    val indexError = remember { mutableStateOf<String?>(null) }
    val downloading = remember { mutableStateOf<String?>(null) }
    val downloadProgress = remember { mutableStateOf<Pair<Long, Long>?>(null) }
    val reading = remember { mutableStateOf(false) }
    val fileError = remember { mutableStateOf<String?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    val fileBytes = remember { mutableStateOf<ByteArray?>(null) }
    val pickedFrom = remember { mutableStateOf<FirmwareSource?>(null) }
    // Starts from the saved profile model; a blank saved value falls back to the first entry of
    // FirmwareModels.KNOWN.
    val model = remember { mutableStateOf(container.profiles.firmwareModel.ifBlank { FirmwareModels.KNOWN.first() }) }
    val modelTouched = remember { ModelTouchedFactory() }
    val modelAutoFilled = remember { mutableStateOf(false) }
    val customOpen = remember { mutableStateOf(false) }
    val customText = remember { mutableStateOf("") }
    // The probe list is taken once here and again only when the USB card's refresh button is
    // pressed.
    val probes = remember { mutableStateOf(listUsbProbes(context)) }
    // The saved port name is kept even when no current probe has that name; in that case no port
    // chip is selected.
    val port = remember { mutableStateOf<String?>(container.profiles.firmwarePort) }
    // Empty means the version is unknown, and the USB card then hides the "current firmware" row.
    val deviceVersion = remember { mutableStateOf("") }
    // An AtomicBoolean rather than Compose state: the abort button sets it, the flash started by
    // startFlash receives it, and the disposable effect also reaches it.
    val cancelled = remember { AtomicBoolean(false) }
    val events = remember { mutableStateListOf<FlashEvent>() }
    val result = remember { mutableStateOf<FlashResult?>(null) }
    // Negative means the total is unknown, so the bar is drawn as indeterminate; 0f or more draws
    // a determinate bar.
    val progress = remember { mutableStateOf(-1f) }
    val phase = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }
    val confirmFlag = remember { mutableStateOf(false) }
    // A non-empty list opens the confirmation dialog; clearing it closes the dialog.
    val confirmHints = remember { mutableStateOf<List<UpgradeHints.Match>>(emptyList()) }
    // OpenDocument hands back null when the user backs out, and then nothing is read and the
    // current selection stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            scope.launch {
                readPickedFirmware(reading, fileError, context, it, fileBytes, fileName, pickedFrom, model, modelTouched, modelAutoFilled)
            }
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        // Automatic load: a failure here leaves indexError untouched, so no error bar shows until
        // a manual retry.
        loadIndex(scope, indexLoading, context, indexError, index, manual = false)
        // 已连着采集器时读它当前的固件版本，用来判断升级提示
        if (container.session.transport.value != null) {
            // A failed read is swallowed and deviceVersion stays empty; the disconnect below runs
            // either way.
            runCatching { readFirmwareStatus(container) }.onSuccess { deviceVersion.value = it["Os version"].orEmpty() }
            // 升级需独占 USB 串口：读完版本即断开当前连接
            container.session.disconnect()
        }
    }
    // 离开本页即中止刷写
    DisposableEffect(Unit) { CancelFlagDisposable(cancelled) }
    // The system back gesture takes the same path as the header's back arrow.
    BackHandler(onBack = onBack)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader("固件升级", "经 USB 串口写入采集器固件", onBack)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SectionCard("固件来源", trailing = {
                    if (source.value == FirmwareSource.SERVER) {
                        // The same ReloadIndex action also backs the retry button under the error
                        // bar.
                        TextButton(onClick = ReloadIndex(scope, indexLoading, context, indexError, index)) {
                            with(RefreshIndexLabel(indexLoading)) { invoke() }
                        }
                    }
                }) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(source.value == FirmwareSource.SERVER,
                            SelectServerAndLoad(source, index, indexLoading, scope, context, indexError), { Text("服务器") })
                        FilterChip(source.value == FirmwareSource.LOCAL, SelectLocalSource(source), { Text("本地文件") })
                    }
                    if (source.value == FirmwareSource.SERVER) {
                        indexError.value?.let { err ->
                            MessageBar("获取固件清单失败：$err", success = false)
                            TextButton(onClick = ReloadIndex(scope, indexLoading, context, indexError, index)) { Text("重试") }
                        }
                        // Shown only while the first index is still loading; during a refresh the
                        // existing list stays on screen.
                        if (index.value == null && indexLoading.value) EmptyHint("正在获取固件清单…")
                        // Null while there is no index at all; an empty list when the index has no
                        // entry for the current model.
                        val versions = index.value?.let { it.model(model.value)?.versions.orEmpty() }
                        // Shown only once an index exists, so a missing index never reads as "no
                        // firmware for this model".
                        if (versions?.isEmpty() == true) EmptyHint("清单里没有 ${model.value} 的固件")
                        versions?.forEach { v ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(v.version, style = MaterialTheme.typography.bodyMedium)
                                    Text("${v.publishedAt} · ${formatSize(v.size)}", style = MaterialTheme.typography.labelSmall, color = MutedInk)
                                }
                                // Read once per row, but only the row whose version equals
                                // downloading shows it.
                                val p = downloadProgress.value
                                TextButton(
                                    onClick = FetchFirmwareFromServer(v, scope, downloading, downloadProgress, fileError, fileName,
                                        fileBytes, pickedFrom, model, modelTouched, modelAutoFilled),
                                    enabled = downloading.value == null,
                                ) {
                                    // Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25%.
                                    // While the total is 0 or unknown the label reads "获取中…", and
                                    // rows not being downloaded keep "获取".
                                    Text(if (downloading.value != v.version) "获取" else if (p != null && p.second > 0) "${p.first * 100 / p.second}%" else "获取中…")
                                }
                            }
                        }
                    } else {
                        OutlinedButton(onClick = PickFirmwareFile(picker), enabled = !reading.value,
                            shape = RoundedCornerShape(8.dp)) { with(ReadingLabel(reading)) { invoke() } }
                    }
                    fileName.value?.let { name ->
                        val from = if (pickedFrom.value == FirmwareSource.SERVER) "服务器" else "本地"
                        // Size shows 0 when a name exists without bytes.
                        KeyValueRow("已选固件", "$name（$from · ${formatSize((fileBytes.value?.size ?: 0).toLong())}）", highlight = true)
                    }
                    fileError.value?.let { MessageBar(it, success = false) }
                }
                SectionCard("型号", subtitle = if (modelAutoFilled.value) "已按文件名自动选择" else null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FirmwareModels.KNOWN.forEach { m ->
                            FilterChip(model.value == m, SelectModelAndReset(m, model, modelTouched, modelAutoFilled), ModelLabel(m))
                        }
                        // The custom chip counts as selected whenever the model is not one of the
                        // KNOWN entries, for example a value restored from the profile or set
                        // through the dialog.
                        FilterChip(model.value !in FirmwareModels.KNOWN, OpenCustomModel(model, customText, customOpen),
                            ModelDisplayLabel(model))
                    }
                }
                SectionCard("USB 串口", trailing = {
                    TextButton(onClick = { probes.value = listUsbProbes(context) }) { Text("刷新") }
                }) {
                    if (probes.value.isEmpty()) EmptyHint("没有检测到 USB 串口设备")
                    // A port is identified only by its deviceName.
                    probes.value.forEach { p: UsbProbe ->
                        FilterChip(port.value == p.deviceName, { port.value = p.deviceName },
                            { Text("${p.title} · ${p.subtitle}") }, Modifier.fillMaxWidth())
                    }
                    if (deviceVersion.value.isNotBlank()) KeyValueRow("设备当前固件", deviceVersion.value)
                }
                SectionCard("升级") {
                    // While a flash runs, the start button is replaced by the progress bar, the
                    // phase text and the abort button.
                    if (running.value) {
                        if (progress.value >= 0f) {
                            LinearProgressIndicator(progress = ProgressValue(progress), modifier = Modifier.fillMaxWidth())
                        } else LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text(phase.value, style = MaterialTheme.typography.labelSmall, color = MutedInk)
                        // Only raises the shared flag; running stays true until the flashing code
                        // itself ends.
                        OutlinedButton(onClick = { cancelled.set(true) }, modifier = Modifier.fillMaxWidth()) { Text("中止") }
                    } else {
                        // requestStart receives the confirmation state; the dialog below opens
                        // only once confirmHints is non-empty.
                        Button(
                            onClick = {
                                requestStart(index, model, fileName, deviceVersion, container, cancelled, events, scope, fileBytes,
                                    port, result, progress, phase, running, context, confirmFlag, confirmHints)
                            },
                            enabled = fileBytes.value != null && downloading.value == null,
                            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp),
                        ) { Text("开始升级") }
                    }
                    // The last result stays shown until something replaces it, and ok picks the
                    // bar's success styling.
                    result.value?.let { MessageBar(it.message, it.ok) }
                    FlashEventLog(events)
                }
            }
        }
    }

    // Dialog for a model outside FirmwareModels.KNOWN.
    if (customOpen.value) {
        AlertDialog(
            onDismissRequest = { customOpen.value = false },
            title = { Text("自定义型号") },
            text = { OutlinedTextField(customText.value, { customText.value = it }, label = { Text("型号") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    normalizeModel(customText.value)?.let { SelectModelAndReset(it, model, modelTouched, modelAutoFilled)() }
                    customOpen.value = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { customOpen.value = false }) { Text("取消") } },
        )
    }
    // Shown while there are hints to confirm; dismissing or cancelling clears them without
    // starting.
    if (confirmHints.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { confirmHints.value = emptyList() },
            title = { Text("升级前请确认") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    confirmHints.value.forEach { m ->
                        Text(m.hint.title + if (m.assumed) "（无法确认设备版本，按适用处理）" else "", color = Danger)
                        Text(m.hint.text, style = MaterialTheme.typography.bodySmall)
                        (m.hint.before + m.hint.after).forEach { Text("· $it", style = MaterialTheme.typography.bodySmall) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The confirm button below stays disabled until this box is checked; the
                        // flag is not reset when the dialog closes.
                        Checkbox(confirmFlag.value, { confirmFlag.value = it })
                        Text("我已阅读并完成上述事项")
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = confirmFlag.value, onClick = {
                    confirmHints.value = emptyList()
                    startFlash(container, cancelled, events, scope, fileBytes, port, model, result, progress, phase, running, fileName, context)
                }) { Text("继续升级") }
            },
            dismissButton = { TextButton(onClick = { confirmHints.value = emptyList() }) { Text("取消") } },
        )
    }
}

/** 刷写过程日志（最近的在下）。 */
@Composable
private fun FlashEventLog(events: SnapshotStateList<FlashEvent>) {
    // Nothing is drawn until the first event arrives.
    if (events.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp)
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f), RoundedCornerShape(8.dp)).padding(8.dp),
    ) {
        // Only the newest 40 events are drawn, in list order, so the latest is at the bottom.
        events.takeLast(40).forEach { e ->
            Text(
                "[${e.phase.label}] ${e.message}",
                style = MonoText,
                color = when (e.level) {
                    // One colour for each of ERROR, WARN and INFO.
                    FlashLevel.ERROR -> Danger
                    FlashLevel.WARN -> Warn
                    FlashLevel.INFO -> MaterialTheme.colorScheme.onSurface
                },
            )
        }
    }
}
