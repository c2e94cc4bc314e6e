/*
 * Wraps newDoc as a no-argument callback that binds the model, the tab memory, the context and the
 * message states.
 */
package com.melvira.tdlogger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class NewDocAction(
    private val model: String,
    private val memory: ProgramTabMemory,
    private val context: Context,
    private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String>,
) : () -> Unit {
    /**
     * model is a fixed String captured at construction, so a changed model needs a new action.
     */
    override fun invoke() {
        newDoc(
            model = model,
            memory = memory,
            context = context,
            messageOk = messageOk,
            message = message
        )
    }

}
