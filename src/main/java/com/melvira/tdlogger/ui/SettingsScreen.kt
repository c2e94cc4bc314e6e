/*
 * Settings overlay that owns every piece of state for its sections as remembered MutableState
 * holders and passes them down to the section composables, which read and write them. The notice
 * and noticeOk pair drives one shared message bar across all sections. A lifecycle observer
 * finishes an APK install that was put on hold until the user grants install permission. While
 * policyOpen is set, the policy page replaces the whole screen. Otherwise the confirmation dialogs
 * are drawn after the main surface, each shown only while its own state is set.
 */
package com.melvira.tdlogger.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.AppInfo
import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.core.update.ApkInstaller
import com.melvira.tdlogger.core.update.UpdateOutcome
import com.melvira.tdlogger.data.AppStorage
import com.melvira.tdlogger.data.DownloadTarget
import com.melvira.tdlogger.ui.theme.MutedInk
import java.io.File
import kotlinx.coroutines.launch

/** 设置（浮层）：软件更新、配置与迁移、下载保存位置、软件日志、存储与缓存、隐私与合规。 */
@Composable
fun SettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key here, so AppInfo is loaded once and the same values are kept for as long
    // as this screen stays composed.
    val info = remember { AppInfo.load(context) }
    // An empty notice hides the message bar (see the isNotBlank check below), and noticeOk picks
    // success or failure styling for the bar.
    val notice = remember { mutableStateOf("") }
    val noticeOk = remember { mutableStateOf(true) }
    // 软件更新
    val outcome = remember { mutableStateOf<UpdateOutcome?>(null) }
    // downloaded and downloadTotal count bytes, and a total of 0 is read by the update section as
    // "size not known yet". outcome stays null until a check finishes.
    val checking = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf(false) }
    val downloadError = remember { mutableStateOf<String?>(null) }
    val downloaded = remember { mutableStateOf(0L) }
    val downloadTotal = remember { mutableStateOf(0L) }
    // A non-null file here means an install is on hold for the install permission; the resume
    // observer below clears it and starts the install.
    val waitingPermission = remember { mutableStateOf<File?>(null) }
    // 配置与迁移
    val stationList = container.stations.stations.collectAsState()
    // Holds the picked file's content and name; while non-null, the import confirmation dialog at
    // the end of this function is shown.
    val pendingImport = remember { mutableStateOf<Pair<String, String>?>(null) }
    // A null uri means the picker was cancelled and nothing happens; otherwise the file is loaded
    // in a coroutine tied to this screen.
    val importPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { loadPickedImport(context, it, pendingImport, notice, noticeOk) } }
    }
    // 下载保存位置：folderRev 变化时重读 DownloadTarget
    val folderRev = remember { mutableStateOf(0) }
    // Because the MutableState itself is recreated when folderRev changes, any value a child wrote
    // into it is replaced by a fresh read from DownloadTarget.
    val saveEnabled = remember(folderRev.value) { mutableStateOf(DownloadTarget.isEnabled(context)) }
    val saveTarget = remember(folderRev.value) { mutableStateOf(DownloadTarget.folderName(context)) }
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let {
            // The folder is stored first, and then folderRev goes up by one, for example from 0 to
            // 1, so the two states above re-read the stored choice; the notice reads the name back
            // after set.
            DownloadTarget.set(context, it)
            folderRev.value = folderRev.value + 1
            report(notice, noticeOk, "下载完成后将另存一份到「${DownloadTarget.folderName(context)}」", true)
        }
    }
    // 日志与存储
    val records = AppLog.records.collectAsState()
    val errorsOnly = remember { mutableStateOf(false) }
    // This is only a snapshot; after anything is deleted it must be refreshed with refreshStorage,
    // as the clear-log and wipe dialogs below do.
    val storage = remember { mutableStateOf(AppStorage.items(context)) }
    val confirmClearLog = remember { mutableStateOf(false) }
    val confirmWipeDownloads = remember { mutableStateOf(false) }
    val packing = remember { mutableStateOf(false) }
    val policyOpen = remember { mutableStateOf(false) }

    // 授权「安装未知应用」后回到本页：装上等待中的安装包
    val owner = LocalLifecycleOwner.current
    // Keyed on owner, so the observer is attached again if the lifecycle owner changes; the value
    // returned at the end is the disposal hook that DisposableEffect requires.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            val file = waitingPermission.value
            // All three conditions must hold: a resume event, a file waiting and permission now
            // granted. Resuming without the permission leaves the file waiting for the next
            // resume.
            if (event == Lifecycle.Event.ON_RESUME && file != null && ApkInstaller.canInstall(context)) {
                // The file is cleared before installing so that a later resume cannot start a
                // second install of the same file, even if this one fails.
                waitingPermission.value = null
                // A failure is written to downloadError, where the update section shows it under
                // the download button.
                runCatching { ApkInstaller.install(context, file) }
                    .onFailure { downloadError.value = "无法启动安装程序：${errorText(it)}" }
            }
        }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer)
    }

    // The early return skips the BackHandler, the surface and all dialogs below, so none of them
    // are active while the policy page is open. Its back action clears the flag, and the settings
    // page is composed again.
    if (policyOpen.value) {
        PolicyScreen(onBack = { policyOpen.value = false })
        return
    }
    // System back goes to the same onBack as the header arrow.
    BackHandler(onBack = onBack)
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader("设置", "版本 ${info.versionName} · ${info.buildType}", onBack)
            if (notice.value.isNotBlank()) {
                Row(Modifier.padding(horizontal = 14.dp)) { MessageBar(notice.value, noticeOk.value) }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    // The same state holders declared above are passed in, so any change the
                    // section makes shows up across the whole screen.
                    SoftwareUpdateItem(container, outcome, checking, scope, notice, info, downloading,
                        downloadError, downloaded, downloadTotal, context, waitingPermission)
                }
                item { ConfigSectionItem(stationList, container, context, notice, noticeOk, importPicker) }
                item(content = SettingsScreenDownloadSaveItem(saveEnabled, saveTarget, context, folderPicker, notice, noticeOk, scope, folderRev))
                item {
                    LogSectionItem(records, errorsOnly, storage, context, notice, noticeOk, confirmClearLog,
                        packing, scope, container, stationList)
                }
                item { StorageSectionItem(context, storage, notice, noticeOk, confirmWipeDownloads) }
                item { StorageSection(context) }
                item { PrivacySection(policyOpen, context) }
            }
        }
    }

    // importJson returns a Result; a failure is reported to the notice right here, and the same
    // result is then handed to ImportConfigConfirmAction.
    pendingImport.value?.let { (content, name) ->
        AlertDialog(
            onDismissRequest = { pendingImport.value = null },
            title = { Text("导入配置") },
            text = { Text("把「$name」中的站点与设备合并进通讯录？同名站点会被更新。") },
            confirmButton = {
                TextButton(onClick = {
                    val summary = container.stations.importJson(content)
                    summary.onFailure { report(notice, noticeOk, "导入失败：${errorText(it)}", false) }
                    ImportConfigConfirmAction(summary, pendingImport, notice, noticeOk)()
                }) { Text("导入") }
            },
            dismissButton = { TextButton(onClick = { pendingImport.value = null }) { Text("取消") } },
        )
    }
    // On confirm the flag is cleared first to close the dialog, then the logs are cleared and the
    // storage sizes re-read, so the listed sizes match what is left.
    if (confirmClearLog.value) {
        AlertDialog(
            onDismissRequest = { confirmClearLog.value = false },
            title = { Text("清空日志？") },
            text = { Text("内存中的日志、日志文件与闪退记录都会删除。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmClearLog.value = false
                    AppLog.clear()
                    refreshStorage(context, storage)
                    report(notice, noticeOk, "日志已清空", true)
                }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { confirmClearLog.value = false }) { Text("取消") } },
        )
    }
    // clearDownloads returns the number of files removed and the bytes freed; for example, a
    // result of 3 files plus their total bytes produces "已删除 3 个文件" followed by the formatted
    // size.
    if (confirmWipeDownloads.value) {
        DangerConfirmDialog(
            title = "删除下载数据？",
            message = "软件内部目录中已下载的 CSV 将被删除，且不可恢复。",
            confirmLabel = "删除",
            onDismiss = { confirmWipeDownloads.value = false },
            onConfirm = {
                confirmWipeDownloads.value = false
                val (count, freed) = AppStorage.clearDownloads(context)
                refreshStorage(context, storage)
                report(notice, noticeOk, "已删除 $count 个文件，释放 ${formatSize(freed)}", true)
            },
        )
    }
}

/** 子页面的标题栏：返回、标题与副标题，右侧可放操作。 */
@Composable
internal fun ScreenHeader(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 2.dp, end = 12.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
        }
        // weight(1f) lets the title column take all the width left over, which pushes the optional
        // actions to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MutedInk)
        }
        actions()
    }
}
