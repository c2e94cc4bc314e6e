/*
 * Formats storage through the client's mkfs and reports the outcome; only on success does it run
 * restartAfterFormat inside container.restart.hold, after the busy flag is cleared.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import kotlinx.coroutines.CoroutineScope

internal suspend fun formatStorage(
    container: AppContainer,
    ownBusy: MutableState<Boolean>,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    scope: CoroutineScope,
    files: MutableState<List<CollectorClient.FileInfo>>,
) {
    ownBusy.value = true
    // isSuccess is read after both handlers, so a cancelled call counts as not formatted and skips
    // the restart without a message.
    val formatted = runCatching { container.client.mkfs() }
        .onSuccess { report(message, messageOk, "存储已格式化", true) }
        .onFailure { e ->
            if (!isCancelled(e)) {
                report(message, messageOk, "格式化失败：${errorText(e)}", false)
            }
        }.isSuccess
    ownBusy.value = false
    if (formatted) {
        container.restart.hold {
            restartAfterFormat(scope, container, message, messageOk, ownBusy, files)
        }
    }
}
