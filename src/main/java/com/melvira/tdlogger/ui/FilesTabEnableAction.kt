package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Callback for the enable action: refreshes the file list.
internal inline fun FilesTabEnableAction(
    scope: CoroutineScope,
    container: AppContainer,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    files: MutableState<List<CollectorClient.FileInfo>>,
): () -> Unit = {
    scope.launch { refresh(scope, container, message, messageOk, ownBusy, files) }
    Unit
}
