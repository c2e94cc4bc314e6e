/*
 * Wraps readCurrent as a no-argument callback that forwards the container, scope, status,
 * progress, rate and reading states, the open documents and the tab memory by name. The
 * MutableState fields are shared, so readCurrent can update reading, progress and rate for the
 * screen to observe. Docs, doc and model are plain values captured when the action is built.
 */
package com.melvira.tdlogger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.AppContainer


import kotlinx.coroutines.CoroutineScope

internal class ReadCurrentAction(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val reading: MutableState<Boolean>,
    private val progress: MutableState<Pair<Int, Int>?>,
    private val rate: MutableState<Int?>,
    private val docs: List<ProgramDoc>,
    private val doc: ProgramDoc,
    private val memory: ProgramTabMemory,
    private val context: Context,
    private val model: String,
) : () -> Unit {
    override fun invoke() {
        readCurrent(
            container = container,
            scope = scope,
            messageOk = messageOk,
            message = message,
            reading = reading,
            progress = progress,
            rate = rate,
            docs = docs,
            doc = doc,
            memory = memory,
            context = context,
            model = model
        )
    }

}
