package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import kotlinx.coroutines.CoroutineScope

// Content of one item in the files list.
internal inline fun FilesTabItemContent(
    items: List<CollectorClient.FileInfo>,
    busy: Boolean,
    restartIn: Int,
    scope: CoroutineScope,
    container: AppContainer,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    readProgress: MutableState<Pair<Int, Int>?>,
    viewing: MutableState<FileView?>,
    saver: ManagedActivityResultLauncher<String, Uri?>,
    pendingSave: MutableState<CollectorClient.FileInfo?>,
    files: MutableState<List<CollectorClient.FileInfo>>,
    pendingDelete: MutableState<CollectorClient.FileInfo?>,
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    val fi = items[idx]
    val canAct = !busy && restartIn == 0
    FileRow(fi, canAct,
        OpenFileAction(fi, scope, container, message, messageOk, ownBusy, readProgress, viewing),
        SaveFileAction(fi, saver, pendingSave),
        ToggleRunAction(
            fi,
            DisableFilesAction(scope, container, message, messageOk, ownBusy, files),
            EnableFileAction(scope, container, message, messageOk, ownBusy, files, fi),
        ),
        remember(fi) { DeleteConfirmAction(fi, pendingDelete) },
    )
}
