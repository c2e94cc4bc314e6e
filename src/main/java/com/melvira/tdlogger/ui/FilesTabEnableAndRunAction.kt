package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Callback for the enableAndRun action: refreshes the file list.
internal inline fun FilesTabEnableAndRunAction(
    scope: CoroutineScope,
    container: AppContainer,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    files: MutableState<List<CollectorClient.FileInfo>>,
): () -> Unit = {
    scope.launch {
        // Runs inside the launched coroutine, so the callback returns at once instead of waiting
        // for the file list refresh.
        refresh(scope, container, message, messageOk, ownBusy, files)
    }
    Unit
}
