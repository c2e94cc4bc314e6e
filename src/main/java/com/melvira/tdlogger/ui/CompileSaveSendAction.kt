/*
 * Packs the editor's document, states and export launcher into a no-argument callback that passes
 * every captured value by name to compileSaveSend. The MutableState fields are shared with the
 * screen, so compileSaveSend reads and writes their current values. Model, connected and restartIn
 * are plain values fixed when the action is built.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.core.dlbasic.DlbasicEngine


import kotlinx.coroutines.CoroutineScope

/**
 * An instance keeps the doc, model, connected and restartIn values it was built with, so it must
 * be rebuilt before changes to them can reach compileSaveSend.
 */
internal class CompileSaveSendAction(
    private val doc: ProgramDoc,
    private val scope: CoroutineScope,
    private val text: MutableState<String>,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val model: String,
    private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val diagnostics: MutableState<List<DlbasicEngine.Diagnostic>>,
    private val showDiagnostics: MutableState<Boolean>,
    private val pendingWrite: MutableState<Pair<ProgramDoc, String>?>,
    private val pendingSend: MutableState<Boolean>,
    private val fileName: MutableState<String>,
    private val connected: Boolean,
    private val restartIn: Int,
    private val nameDraft: MutableState<String>,
    private val nameEditing: MutableState<Boolean>,
    private val askingSave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep the many same-typed MutableState<Boolean> and MutableState<String>
        // fields from being swapped by position.
        compileSaveSend(
            doc = doc,
            scope = scope,
            text = text,
            exporter = exporter,
            context = context,
            model = model,
            messageOk = messageOk,
            message = message,
            diagnostics = diagnostics,
            showDiagnostics = showDiagnostics,
            pendingWrite = pendingWrite,
            pendingSend = pendingSend,
            fileName = fileName,
            connected = connected,
            restartIn = restartIn,
            nameDraft = nameDraft,
            nameEditing = nameEditing,
            askingSave = askingSave
        )
    }

}
