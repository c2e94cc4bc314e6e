/*
 * Deletes one file by name through the container's client, reports success or any failure that is
 * not a cancellation, then reloads the file list.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import kotlinx.coroutines.CoroutineScope

/** 删除文件并刷新列表；先置忙、显示结果再刷新。 */
internal suspend fun deleteFileAndRefresh(
    ownBusy: MutableState<Boolean>,
    container: AppContainer,
    info: CollectorClient.FileInfo,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    scope: CoroutineScope,
    files: MutableState<List<CollectorClient.FileInfo>>,
) {
    // The busy flag is cleared on both outcomes, because runCatching catches the exception instead
    // of letting it escape.
    ownBusy.value = true
    runCatching { container.client.deleteFile(info.name) }
        .onSuccess { report(message, messageOk, "已删除 ${info.name}", true) }
        .onFailure { e -> if (!isCancelled(e)) report(message, messageOk, "删除失败：${errorText(e)}", false) }
    ownBusy.value = false
    // The flag is cleared before this call, which receives it too; the reload runs whether or not
    // the delete worked.
    refreshFiles(scope, container, message, messageOk, ownBusy, files, withLoading = true)
}
