/*
 * Compose screen that downloads chosen logger tables to CSV files. On entry it loads the table
 * list and the device status once. All form, progress and result values live in remembered states.
 * start() clears the previous run, builds a file-name prefix and launches runDownload with those
 * states; the screen then reads them back to draw the progress bar, the report, the file rows and
 * the log. While running is true, the screen stays on, back and the back arrow only request
 * cancellation, the table checkboxes are disabled, and the bottom button becomes cancel.
 */
package com.melvira.tdlogger.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import android.view.WindowManager
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.download.DownloadLogLevel
import com.melvira.tdlogger.core.download.DownloadNaming
import com.melvira.tdlogger.core.download.DownloadReport
import com.melvira.tdlogger.core.download.WatermarkStore
import com.melvira.tdlogger.data.SaveResult
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk
import kotlinx.coroutines.launch

/**
 * 下载数据：选表、选方式（全部/最新/最新 N 条/记录号/时间段）与文件冲突策略，
 * 下载成 CSV；完成后可分享或在数据查看器里打开。[table] 为从文件页带来的预选表。
 */
@Composable
fun DownloadScreen(
    container: AppContainer,
    table: String?,
    onBack: () -> Unit,
    onNavigateToFiles: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The link of the current transport supplies the display name for the prefix and the fallback
    // identifier passed to runDownload.
    val transport by container.session.transport.collectAsState()
    val watermarks = remember { WatermarkStore(context) }
    val tables = remember { mutableStateListOf<String>() }
    // Pre-selects the table passed in from the files tab. Because this is remembered, a later
    // change to the table parameter does not change the selection.
    val selected = remember { mutableStateListOf<String>().apply { table?.let(::add) } }
    val logLines = remember { mutableStateListOf<Pair<DownloadLogLevel, String>>() }
    val doneCount = remember { mutableStateOf(0) }
    val totalCount = remember { mutableStateOf(0) }
    val cancelRequested = remember { mutableStateOf(false) }
    // mode through conflict are created by the named initializers passed as remember's
    // calculation, so each runs only on first composition.
    val mode = remember(calculation = DownloadModeState)
    val latestCount = remember(calculation = DefaultLatestCountState)
    val fromRecord = remember(calculation = DefaultFromRecordState)
    val toRecord = remember(calculation = ToRecordState)
    val startTime = remember(calculation = StartTimeState)
    val endTime = remember(calculation = DefaultEndTimeState)
    val conflict = remember(calculation = DefaultConflictState)
    // probedModel and imei stay null until the status read on entry finds non-blank values.
    // probedModel is used only when the active device has no model.
    val probedModel = remember { mutableStateOf<String?>(null) }
    val imei = remember { mutableStateOf<String?>(null) }
    val report = remember { mutableStateOf<DownloadReport?>(null) }
    val savedInfo = remember { mutableStateOf<SaveResult?>(null) }
    val running = remember { mutableStateOf(false) }
    // markTick is not read on this screen; it is only handed to runDownload.
    val markTick = remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf("") }

    // 下载进行中返回键不离开，只请求取消。
    BackHandler { if (running.value) cancelRequested.value = true else onBack() }

    // 下载期间保持亮屏。
    val activity = context as? Activity
    // Keyed on running, so the effect restarts on every flip. The flag is added only when running
    // is true, and the returned KeepScreenOnDisposable runs when running changes again or the
    // screen leaves composition. If context is not an Activity, activity is null and nothing is
    // set.
    DisposableEffect(running.value) {
        if (running.value) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(activity)
    }

    // 进入时读表清单与设备身份（型号、IMEI 用于文件命名）。
    LaunchedEffect(Unit) {
        // Each call is wrapped on its own, so a failed table list shows a message but the status
        // read below still runs.
        runCatching { container.client.listTables() }
            .onSuccess { tables.clear(); tables.addAll(it) }
            .onFailure { message.value = "读取表清单失败：${errorText(it)}" }
        // A failed status read is ignored. Blank "Datalogger name" or "Imei" values become null,
        // so naming treats them as absent.
        runCatching { container.client.readStatus() }.onSuccess {
            probedModel.value = it["Datalogger name"]?.takeIf(String::isNotBlank)
            imei.value = it["Imei"]?.takeIf(String::isNotBlank)
        }
    }

    // Reads the active device and transport link when the button is clicked, not when the screen
    // opened.
    fun start() {
        val device = container.activeDevice
        val link = transport?.link
        // The model argument prefers the saved device's model and falls back to the probed one,
        // for example a device with a null model and a probed name gives the probed name.
        val prefix = DownloadNaming.prefix(
            container.activeStationName, device?.name, device?.model ?: probedModel.value, imei.value, link?.displayName,
        )
        // Clears the log, report, saved result, cancel flag and counters, so results from an
        // earlier run are not shown next to the new one.
        logLines.clear()
        report.value = null
        savedInfo.value = null
        cancelRequested.value = false
        doneCount.value = 0
        totalCount.value = 0
        // Set before launching, so the next recomposition already shows the cancel button in place
        // of start.
        running.value = true
        scope.launch {
            // The identifier falls back from device id to link endpoint, then to an empty string
            // when neither exists. selected.toList() passes a snapshot of the selection, not the
            // live list.
            runDownload(
                container, context, watermarks, device?.id ?: link?.endpoint ?: "", selected.toList(), prefix, device,
                logLines, doneCount, totalCount, cancelRequested, mode, latestCount, fromRecord, toRecord,
                startTime, endTime, conflict, probedModel, imei, report, savedInfo, running, markTick,
            )
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Same rule as BackHandler: while a download runs, this only asks for cancellation.
            IconButton(onClick = { if (running.value) cancelRequested.value = true else onBack() }) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
            }
            Text("下载数据", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
        // weight(1f) gives the scrolling area the leftover height, so the start/cancel button
        // stays at the bottom.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only failures write message on this screen, so it is always shown with ok = false.
            if (message.value.isNotBlank()) MessageBar(message.value, false)
            SectionCard(
                "数据表",
                subtitle = "已选 ${selected.size} / ${tables.size}",
                trailing = { TextButton(onClick = ToggleAllTables(selected, tables), enabled = !running.value) { Text("全选") } },
            ) {
                tables.forEach { name ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Builds a ToggleTable for this name and invokes it at once. The checked
                        // value from the checkbox is not used.
                        Checkbox(checked = name in selected, onCheckedChange = { ToggleTable(name, selected)() }, enabled = !running.value)
                        Text(name, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            SectionCard("下载方式") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DownloadMode.entries.forEach { item ->
                        FilterChip(selected = mode.value == item, onClick = SelectMode(item, mode), label = { Text(item.label) })
                    }
                }
                // Only LATEST, RANGE and PERIOD get input fields. Every other mode shows nothing
                // here.
                when (mode.value) {
                    DownloadMode.LATEST ->
                        OutlinedTextField(latestCount.value, LatestCountFilter(latestCount), label = { Text("条数") }, singleLine = true)
                    DownloadMode.RANGE -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(fromRecord.value, FromRecordFilter(fromRecord), Modifier.weight(1f), label = { Text("起始记录号") }, singleLine = true)
                        OutlinedTextField(toRecord.value, ToRecordFilter(toRecord), Modifier.weight(1f), label = { Text("结束记录号") }, singleLine = true)
                    }
                    DownloadMode.PERIOD -> Column {
                        // The time fields are free text. The placeholder only shows the expected
                        // format.
                        OutlinedTextField(startTime.value, StartTimeSetter(startTime), Modifier.fillMaxWidth(), label = { Text("开始时间") }, placeholder = { Text("yyyy-MM-dd HH:mm:ss") }, singleLine = true)
                        OutlinedTextField(endTime.value, EndTimeSetter(endTime), Modifier.fillMaxWidth(), label = { Text("结束时间") }, placeholder = { Text("yyyy-MM-dd HH:mm:ss") }, singleLine = true)
                    }
                    else -> Unit
                }
            }
            SectionCard("文件已存在时") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ConflictPolicy.entries.forEach { item ->
                        FilterChip(selected = conflict.value == item, onClick = SelectConflict(item, conflict), label = { Text(item.label) })
                    }
                }
            }
            // Also shown after a run once totalCount is above 0, so the final bar stays until
            // start() resets the counters.
            if (running.value || totalCount.value > 0) {
                val total = totalCount.value
                LinearProgressIndicator(
                    progress = ClampedFraction(if (total > 0) doneCount.value.toFloat() / total else 0f),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // A blank report message is replaced with a default: the record count when ok,
            // otherwise an unfinished notice.
            report.value?.let { r ->
                MessageBar(r.message.ifBlank { if (r.ok) "下载完成 · ${r.totalRecords} 条记录" else "下载未完成" }, r.ok)
                // The save summary appears only when non-blank, and is marked ok only when
                // savedInfo.ok is true.
                savedInfo.value?.summary?.takeIf { it.isNotBlank() }?.let { MessageBar(it, savedInfo.value?.ok == true) }
                r.files.forEach { path ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Shows only the part after the last '/'. A path with no '/' is shown
                        // whole.
                        Text(path.substringAfterLast('/'), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                        TextButton(onClick = ShareFileAction(context, path)) { Text("分享") }
                        TextButton(onClick = OpenDownloadedFileAction(onNavigateToFiles, path)) { Text("打开") }
                    }
                }
            }
            // ERROR lines use the Danger color and all other levels use MutedInk.
            logLines.forEach { (level, text) ->
                Text(text, color = if (level == DownloadLogLevel.ERROR) Danger else MutedInk, style = MaterialTheme.typography.labelSmall)
            }
        }
        if (running.value) {
            OutlinedButton(onClick = { cancelRequested.value = true }, modifier = Modifier.fillMaxWidth()) { Text("取消下载") }
        } else {
            // Start is disabled until at least one table is selected.
            Button(onClick = ::start, enabled = selected.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("开始下载") }
        }
    }
}
