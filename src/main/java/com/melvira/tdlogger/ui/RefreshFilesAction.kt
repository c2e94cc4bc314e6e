/*
 * Button callback that starts refreshFiles in a new coroutine on the given scope, so the caller
 * returns at once.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 重新拉取采集器的文件清单
internal class RefreshFilesAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val ownBusy: MutableState<Boolean>,
    private val files: MutableState<List<CollectorClient.FileInfo>>,
) : () -> Unit {
    override fun invoke() {
        // Each call launches a separate coroutine, and this class does not skip a call while an
        // earlier one is still running.
        scope.launch { refreshFiles(scope, container, message, messageOk, ownBusy, files) }
    }
}
