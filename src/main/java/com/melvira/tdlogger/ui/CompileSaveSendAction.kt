package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.core.dlbasic.DlbasicEngine

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/**
 * Forwards every captured value to compileSaveSend unchanged. connected, restartIn, model and doc
 * are plain values copied at construction, so an instance built earlier keeps passing the old
 * connection status and restart count. Recreate it when those change. State holders are shared, so
 * updates made through them are seen by the caller.
 */
internal class CompileSaveSendAction(
    private val doc: ProgramDoc,
    private val scope: CoroutineScope,
    private val textDelegate: MutableState<String>,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val model: String,
    private val messageOkDelegate: MutableState<Boolean>,
    private val messageDelegate: MutableState<String>,
    private val diagnosticsDelegate: MutableState<List<DlbasicEngine.Diagnostic>>,
    private val showDiagnosticsDelegate: MutableState<Boolean>,
    private val pendingWriteDelegate: MutableState<Pair<ProgramDoc, String>?>,
    private val pendingSendDelegate: MutableState<Boolean>,
    private val fileNameDelegate: MutableState<String>,
    private val connected: Boolean,
    private val restartIn: Int,
    private val nameDraftDelegate: MutableState<String>,
    private val nameEditingDelegate: MutableState<Boolean>,
    private val askingSaveDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        compileSaveSend(
            doc = doc,
            scope = scope,
            textDelegate = textDelegate,
            exporter = exporter,
            context = context,
            model = model,
            messageOkDelegate = messageOkDelegate,
            messageDelegate = messageDelegate,
            diagnosticsDelegate = diagnosticsDelegate,
            showDiagnosticsDelegate = showDiagnosticsDelegate,
            pendingWriteDelegate = pendingWriteDelegate,
            pendingSendDelegate = pendingSendDelegate,
            fileNameDelegate = fileNameDelegate,
            connected = connected,
            restartIn = restartIn,
            nameDraftDelegate = nameDraftDelegate,
            nameEditingDelegate = nameEditingDelegate,
            askingSaveDelegate = askingSaveDelegate
        )
    }

}
