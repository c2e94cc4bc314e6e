/*
 * Actions and the row layout for the files tab. Each action sets ownBusy around a collector call,
 * reports the outcome through report() into the shared message states, and stays silent when the
 * coroutine was cancelled. enableFile and disableFiles share runFileCommand, which re-reads the
 * file list after success or failure. FileRow only lays out one entry and takes its actions as
 * callbacks.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.protocol.ProgramCodec
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Teal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 文件页的操作：刷新清单、查看、设为运行/暂停、格式化后的刷新。 */

/** 重新读取采集器的文件清单；withLoading 时读取期间置忙。 */
internal suspend fun refreshFiles(
    scope: CoroutineScope,
    container: AppContainer,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    files: MutableState<List<CollectorClient.FileInfo>>,
    withLoading: Boolean = true,
) {
    // With withLoading false, the caller keeps control of the busy flag.
    if (withLoading) ownBusy.value = true
    // Success replaces the whole list. On failure the previous list stays.
    runCatching { container.client.listFiles() }
        .onSuccess { files.value = it }
        .onFailure { if (!isCancelled(it)) report(message, messageOk, "读取文件列表失败：${errorText(it)}", false) }
    // Runs after both outcomes, because runCatching catches the failure.
    if (withLoading) ownBusy.value = false
}

/** 读出文件内容供查看；程序文件按程序格式解码。 */
internal fun openFile(
    scope: CoroutineScope,
    container: AppContainer,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    readProgress: MutableState<Pair<Int, Int>?>,
    viewing: MutableState<FileView?>,
    file: CollectorClient.FileInfo,
) {
    scope.launch {
        // Clears the previous bar. A new one appears only once the progress callback reports.
        ownBusy.value = true
        readProgress.value = null
        // FilesTabOpenFileProgress passes read progress into readProgress while bytes arrive.
        runCatching { container.client.readFileBytes(file.name, file.size.toInt(), FilesTabOpenFileProgress(readProgress)) }
            .onSuccess { bytes ->
                val isProgram = bytes.contains(3.toByte())
                val text = if (isProgram) ProgramCodec.decodeBody(bytes) else String(bytes, Charsets.UTF_8)
                // Keeps both bytes.size and the listed file.size, so the dialog can show how much
                // was read.
                viewing.value = FileView(file.name, text, bytes.size, file.size, isProgram)
            }
            .onFailure { if (!isCancelled(it)) report(message, messageOk, "读取 ${file.name} 失败：${errorText(it)}", false) }
        // Runs after both outcomes, so the bar and busy flag never stay set.
        readProgress.value = null
        ownBusy.value = false
    }
}

/** 设为运行文件，再刷新清单。 */
internal fun enableFile(
    scope: CoroutineScope,
    container: AppContainer,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    files: MutableState<List<CollectorClient.FileInfo>>,
    file: CollectorClient.FileInfo,
) = runFileCommand(scope, container, message, messageOk, ownBusy, files, "已设为运行：${file.name}") { container.client.enableFile(file.name) }

/** 暂停运行中的程序，再刷新清单。 */
internal fun disableFiles(
    scope: CoroutineScope,
    container: AppContainer,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    files: MutableState<List<CollectorClient.FileInfo>>,
) = runFileCommand(scope, container, message, messageOk, ownBusy, files, "已暂停运行") { container.client.disableFile() }

/**
 * Shared path for run/pause: run the block, report success or failure, then refresh.
 */
private fun runFileCommand(
    scope: CoroutineScope,
    container: AppContainer,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    files: MutableState<List<CollectorClient.FileInfo>>,
    done: String,
    block: suspend () -> Unit,
) {
    scope.launch {
        ownBusy.value = true
        runCatching { block() }
            .onSuccess { report(message, messageOk, done, true) }
            .onFailure { if (!isCancelled(it)) report(message, messageOk, "操作失败：${errorText(it)}", false) }
        // Cleared before the refresh, which sets ownBusy again while listing. The refresh runs
        // even after a failed command, so the running tags match the collector.
        ownBusy.value = false
        refreshFiles(scope, container, message, messageOk, ownBusy, files)
    }
}

/** 格式化后采集器重启完毕：重读文件清单。 */
internal fun restartAfterFormat(
    scope: CoroutineScope,
    container: AppContainer,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    files: MutableState<List<CollectorClient.FileInfo>>,
) {
    // Only re-reads the list, with the busy flag set while listing.
    scope.launch { refreshFiles(scope, container, message, messageOk, ownBusy, files) }
}

/** 文件清单的一行：名称、大小与时间，查看/另存/运行/删除。 */
@Composable
internal fun FileRow(
    fi: CollectorClient.FileInfo,
    canAct: Boolean,
    open: () -> Unit,
    save: () -> Unit,
    toggleRun: () -> Unit,
    confirmDelete: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(fi.name, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // The tag appears only for the entry marked running.
            if (fi.running) SmallTag("运行中", Teal)
        }
        Text("${formatSize(fi.size)} · ${fi.modified}", color = MutedInk, style = MaterialTheme.typography.labelSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // All four buttons share canAct, so one flag enables or disables the whole row.
            TextButton(onClick = open, enabled = canAct, content = ViewButtonContent(canAct))
            TextButton(onClick = save, enabled = canAct, content = SaveAsButtonContent(canAct))
            // Gets fi as well as canAct, so its content can differ from file to file.
            TextButton(onClick = toggleRun, enabled = canAct, content = ToggleRunButtonContent(fi, canAct))
            TextButton(onClick = confirmDelete, enabled = canAct, content = DeleteButtonContent(canAct))
        }
    }
}
