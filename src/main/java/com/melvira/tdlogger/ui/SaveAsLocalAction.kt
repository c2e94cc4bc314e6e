/*
 * Turns a "save as" request into a no-argument function object, so a click handler can fire it
 * without knowing any of its inputs; on each call it hands every captured value to saveLocal.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are held as references, not as snapshots of their values, so saveLocal
 * reads and writes whatever the screen holds at click time. exporter and pendingWrite are passed
 * through unchanged for saveLocal to use.
 */
internal class SaveAsLocalAction(private val doc: ProgramDoc, private val scope: CoroutineScope,
    private val text: MutableState<String>, private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context, private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String>, private val pendingWrite: MutableState<Pair<ProgramDoc, String>?>,
    private val model: String, private val fileName: MutableState<String>,) : () -> Unit {
    override fun invoke() {
        // Differs from SaveLocalAction only by saveAs = true. The doc, model and states are
        // captured once and reused on every invoke.
        saveLocal(
            doc = doc,
            scope = scope,
            text = text,
            exporter = exporter,
            context = context,
            messageOk = messageOk,
            message = message,
            pendingWrite = pendingWrite,
            model = model,
            saveAs = true,
            fileName = fileName,
        )
    }
}
