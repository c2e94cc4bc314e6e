/*
 * Compose tab listing the files stored on the collector, with view, save-as, run/pause and delete
 * actions on each row, plus refresh, data download and storage format. The file list and message
 * come from FilesTabMemory, so they outlive this composition. busy joins this tab's own flag with
 * the session's flag and, together with the restart countdown, gates the actions. Saving is a
 * two-step flow: a row stores its file in pendingSave and opens the document picker, and the
 * picker's result runs saveFile. Delete and format go through a confirmation dialog before their
 * launched suspend functions run.
 */
package com.melvira.tdlogger.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.transport.LinkKind
import kotlinx.coroutines.launch

/**
 * 文件页：采集器上的文件清单（查看、另存到本机、设为运行/暂停、删除）、格式化存储，
 * 以及进入数据下载。
 */
@Composable
fun FilesTab(
    container: AppContainer,
    kind: LinkKind?,
    memory: FilesTabMemory,
    onDownloadTable: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sessionBusy by container.session.busy.collectAsState()
    val ownBusy = remember { mutableStateOf(false) }
    // True while this tab's own operation or any session operation is in progress.
    val busy = ownBusy.value || sessionBusy
    // Top-row actions are enabled only when restartIn is 0.
    val restartIn = rememberRestartWait(container)
    val files = memory.files
    val message = memory.message
    val messageOk = memory.messageOk
    // Reading and saving report separate (done, total) pairs. The bar shows readProgress first,
    // then saveProgress.
    val readProgress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val saveProgress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val viewing = remember { mutableStateOf<FileView?>(null) }
    val pendingSave = remember { mutableStateOf<CollectorClient.FileInfo?>(null) }
    val pendingDelete = remember { mutableStateOf<CollectorClient.FileInfo?>(null) }
    var confirmFormat by remember { mutableStateOf(false) }
    // Remembered once, so every recomposition reuses the same action, bound to the first scope and
    // states.
    val refresh = remember { RefreshFilesAction(scope, container, message, messageOk, ownBusy, files) }

    // 另存：选好位置后读出文件写进去。
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val target = pendingSave.value
        // Cleared before checking the result, so a cancelled picker leaves no stale target.
        pendingSave.value = null
        // A cancelled picker returns a null uri, and then nothing is saved.
        if (uri != null && target != null) {
            scope.launch { saveFile(ownBusy, saveProgress, target, container, context, uri, message, messageOk) }
        }
    }

    // 连上后首次进入时读一次清单。
    LaunchedEffect(kind) { if (kind != null && files.value.isEmpty()) refresh() }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // refresh is used directly as the click handler.
            OutlinedButton(onClick = refresh, enabled = !busy && restartIn == 0) { Text("刷新") }
            OutlinedButton(onClick = { onDownloadTable(null) }, enabled = !busy && restartIn == 0) { Text("下载数据") }
            // Only opens the confirmation. Formatting starts from the dialog below.
            TextButton(onClick = { confirmFormat = true }, enabled = !busy && restartIn == 0) { Text("格式化", color = MaterialTheme.colorScheme.error) }
        }
        RestartBanner(restartIn)
        if (message.value.isNotBlank()) MessageBar(message.value, messageOk.value)
        (readProgress.value ?: saveProgress.value)?.let { (read, total) ->
            if (total > 0) LinearProgressIndicator(progress = ProgressFraction(read, total), modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
        }
        val items = files.value
        // While busy, an empty list reads as loading instead of as no files.
        if (items.isEmpty()) EmptyHint(if (busy) "读取中…" else "没有文件")
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed through FileNameSelector so they keep their identity when the list
            // changes. contentType is null for every row.
            items(
                items.size,
                key = ItemKeyLookup(FileNameSelector, items),
                contentType = ItemContentTypeLookup({ null }, items),
                itemContent = FilesTabItemContent(
                    items, busy, restartIn, scope, container, message, messageOk, ownBusy,
                    readProgress, viewing, saver, pendingSave, files, pendingDelete,
                ),
            )
        }
    }

    // The viewer stays open while viewing is non-null. Both dismiss and close clear it.
    viewing.value?.let { v ->
        AlertDialog(
            onDismissRequest = { viewing.value = null },
            confirmButton = { TextButton(onClick = { viewing.value = null }) { Text("关闭") } },
            title = { Text(v.name) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // Shows bytes actually read against the size from the listing, which can
                    // differ.
                    Text("${v.bytes} / ${v.total} 字节${if (v.isProgram) " · 程序" else ""}", style = MaterialTheme.typography.labelSmall)
                    Text(v.text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }
    // pendingDelete is cleared before the launch, so the dialog closes at once while f stays
    // captured for the delete.
    pendingDelete.value?.let { f ->
        DangerConfirmDialog(
            title = "删除文件",
            message = "删除采集器上的 ${f.name}？",
            confirmLabel = "删除",
            onDismiss = { pendingDelete.value = null },
            onConfirm = {
                pendingDelete.value = null
                scope.launch { deleteFileAndRefresh(ownBusy, container, f, message, messageOk, scope, files) }
            },
        )
    }
    // Confirming closes the dialog first, then runs formatStorage in the tab's scope.
    if (confirmFormat) {
        DangerConfirmDialog(
            title = "格式化存储",
            message = "将清空采集器上的全部文件与数据，采集器随后重启。",
            confirmLabel = "格式化",
            onDismiss = { confirmFormat = false },
            onConfirm = {
                confirmFormat = false
                scope.launch { formatStorage(container, ownBusy, message, messageOk, scope, files) }
            },
        )
    }
}
