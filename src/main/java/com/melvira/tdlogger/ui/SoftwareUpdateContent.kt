/*
 * Update section, which lets the user pick an update source, runs a check in the caller's
 * coroutine scope and then shows a card based on the result. Every state holder belongs to the
 * caller and is accessed through local delegated variables, so each write here changes the
 * caller's state. Picking a source or starting a check clears the last outcome. A newer version
 * with an APK URL offers a download button. That button hands the raw state holders to
 * downloadAndInstallUpdate, and this section then shows the progress and errors it records.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.AppInfo
import com.melvira.tdlogger.core.net.StaticHost
import com.melvira.tdlogger.core.net.UpdateSource
import com.melvira.tdlogger.core.update.UpdateChecker
import com.melvira.tdlogger.core.update.UpdateOutcome
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Teal
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All state is owned by the caller and passed in as MutableState, so the check result, download
 * progress and pending install live outside this section.
 */
@Composable
internal fun ColumnScope.SoftwareUpdateContent(
    container: AppContainer,
    outcomeState: MutableState<UpdateOutcome?>,
    checkingState: MutableState<Boolean>,
    scope: CoroutineScope,
    noticeState: MutableState<String>,
    info: AppInfo,
    downloadingState: MutableState<Boolean>,
    downloadErrorState: MutableState<String?>,
    downloadedState: MutableState<Long>,
    downloadTotalState: MutableState<Long>,
    context: Context,
    waitingPermissionState: MutableState<File?>,
) {
    // Reading or writing these delegated locals goes straight to the caller's MutableState
    // objects. waitingPermissionState is not delegated because it is only passed on to the
    // download routine.
    var outcome by outcomeState
    var checking by checkingState
    var notice by noticeState
    var downloading by downloadingState
    var downloadError by downloadErrorState
    var downloaded by downloadedState
    var total by downloadTotalState

    // us.current is read directly while composing, both for the chip selection and for the hint
    // text below.
    val us = container.updateSource
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("更新源", style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(2.dp))
        // One chip per source. Selecting a source clears outcome so that a result fetched from
        // another source is no longer shown.
        UpdateSource.entries.forEach { src ->
            FilterChip(
                selected = us.current == src,
                onClick = { us.select(src); outcome = null },
                label = {
                    Text(when (src) {
                        // The when is used as a value over the enum, so it must cover every entry;
                        // adding an UpdateSource entry makes this fail to compile until it gets a
                        // label. The same holds for the hint text below.
                        UpdateSource.AUTO -> "自动"
                        UpdateSource.ALIYUN -> "阿里云"
                        UpdateSource.TENCENT -> "腾讯云"
                    }, fontWeight = FontWeight.Medium)
                },
            )
        }
    }
    Spacer(Modifier.height(4.dp))
    Text(
        when (us.current) {
            UpdateSource.AUTO -> "自动选择更新服务器，优先使用阿里云，它没响应时才改用腾讯云"
            UpdateSource.ALIYUN -> "只用阿里云服务器，连不上会如实报错"
            UpdateSource.TENCENT -> "只用腾讯云服务器，连不上会如实报错"
        },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Spacer(Modifier.height(12.dp))

    // ── 检查更新 ──────────────────────────────────────────────
    Button(
        onClick = {
            checking = true; notice = ""; outcome = null
            scope.launch {
                // Before this coroutine starts, the click has set checking to true, which disables
                // the button, and has cleared the notice and the old outcome. The checker is built
                // from AppInfo, and its result becomes the new outcome.
                outcome = UpdateChecker(
                    info.appName, info.versionName, owner = info.updateOwner,
                ).check()
                // checking is reset only after the outcome has been assigned, so the button is
                // enabled again just as the result card appears.
                checking = false
            }
        },
        modifier = Modifier.fillMaxWidth(), enabled = !checking,
        shape = RoundedCornerShape(8.dp),
    ) { CheckButtonLabel(checkingState) }

    // ── 下载新版（校验 sha256）────────
    val res = outcome
    // outcome is a delegated var and cannot be smart-cast, so it is copied into the val res; that
    // lets the branches read fields such as res.tag and res.apkUrl directly.
    when (res) {
        is UpdateOutcome.Newer -> {
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(Teal.copy(alpha = 0.08f), RoundedCornerShape(10.dp)).padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) { Column {
                Text("有新版本 v${res.tag}", style = MaterialTheme.typography.titleSmall,
                    color = Teal, fontWeight = FontWeight.SemiBold)
                // 显示实际拉到本版本的更新源（自动模式下可见是切到了哪家）
                res.sourceHost?.let {
                    // sourceHost is optional; when it is null no source line is shown.
                    Text("来源：${StaticHost.label(it)}", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp))
                }
                // 必须更新的版本给出提示
                if (res.forced) {
                    // The warning appears only when the result is flagged as forced; the download
                    // flow is the same either way.
                    Text("此版本为必须更新：旧版本可能无法正常工作，请尽快安装。",
                        style = MaterialTheme.typography.labelSmall, color = Danger,
                        modifier = Modifier.padding(top = 4.dp))
                }
                // The name is shown only when it adds something beyond the tag in the header.
                if (res.name.isNotBlank() && res.name != res.tag)
                    Text(res.name, style = MaterialTheme.typography.labelSmall, color = MutedInk)
                if (res.notes.isNotBlank()) { Spacer(Modifier.height(6.dp))
                    // Long release notes are cut to their first 600 characters to keep the card
                    // short.
                    Text(res.notes.take(600), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface) }
                Spacer(Modifier.height(10.dp))
                // With no apkUrl there is nothing to download, so no download button is offered.
                if (res.apkUrl == null) {
                    // 这一版没有可下载文件
                    Text("这一版没有提供直接下载，请联系管理员获取安装包。",
                        style = MaterialTheme.typography.bodySmall, color = MutedInk)
                } else {
                    // The button is disabled while downloading is true, so this button cannot
                    // start a second download while one is running.
                    Button(
                        onClick = { downloadAndInstallUpdate(scope, downloadingState, downloadErrorState,
                            downloadedState, downloadTotalState, context, res, waitingPermissionState) },
                        enabled = !downloading, shape = RoundedCornerShape(8.dp),
                    ) { DownloadButtonLabel(downloadingState) }
                    if (downloading) {
                        // A total of 0 means the size is not known yet, so the bar stays empty
                        // instead of dividing by zero. For example, 512 of 2048 bytes gives 0.25.
                        LinearProgressIndicator(
                            progress = if (total > 0) DownloadFraction(downloaded, total) else FractionProvider(0f),
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                        // Integer division truncates to whole KB. For example, 1,536,000 of
                        // 3,072,000 bytes shows "1500 / 3000 KB". Without a known total, only the
                        // received amount is shown.
                        Text(if (total > 0) "${downloaded / 1024} / ${total / 1024} KB"
                        else "${downloaded / 1024} KB",
                            style = MaterialTheme.typography.labelSmall, color = MutedInk,
                            modifier = Modifier.padding(top = 4.dp))
                    }
                    // downloadError is set either by the download routine or by the settings
                    // screen's resume observer when the installer fails to start; while it is
                    // non-null it stays visible here.
                    downloadError?.let {
                        Text(it, style = MaterialTheme.typography.labelSmall, color = Danger,
                            modifier = Modifier.padding(top = 6.dp))
                    }
                }
                // 提示：首次装需允许"安装未知应用"
                Text("下载完先按清单校验大小与 sha256，再调起系统安装器；第一次装需要允许本应用「安装未知应用」。",
                    style = MaterialTheme.typography.labelSmall, color = MutedInk,
                    modifier = Modifier.padding(top = 6.dp))
            } }
        }
        is UpdateOutcome.UpToDate -> {
            Spacer(Modifier.height(8.dp))
            // latest comes from the check result, so it can differ from the installed version name
            // shown in the header.
            MessageBar("已是最新版本 ${res.latest}", success = true)
        }
        is UpdateOutcome.Failed -> {
            Spacer(Modifier.height(8.dp))
            // The failure message from the checker is shown as it stands, in failure styling.
            MessageBar(res.message, success = false)
        }
        // A null outcome means no check has run yet, or the outcome was cleared by a new check or
        // a source change.
        null -> Unit
        else -> Unit
    }
}
