/*
 * Binds saveLocal, with saveAs set to false, to a no-argument callback. It passes on the document,
 * the editor text, the export launcher, the message states, the pending-write slot and the
 * file-name state, so that saveLocal can read and update them.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * exporter takes a String input and yields a nullable Uri. pendingWrite holds either one document
 * paired with a String, or null.
 */
internal class SaveLocalAction(private val doc: ProgramDoc, private val scope: CoroutineScope,
    private val text: MutableState<String>, private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context, private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String>, private val pendingWrite: MutableState<Pair<ProgramDoc, String>?>,
    private val model: String, private val fileName: MutableState<String>,) : () -> Unit {
    /**
     * doc and model are plain values captured at construction, so each invocation uses those same
     * values; a new action must be built when either one changes.
     */
    override fun invoke() {
        // Identical to SaveAsLocalAction apart from saveAs = false. Keep the two argument
        // lists matching so both save paths share the same state.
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
            saveAs = false,
            fileName = fileName,
        )
    }
}
