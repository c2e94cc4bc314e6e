package com.melvira.tdlogger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Binds the model and state holders to newDoc as a click callback. NewDocMenuAction forwards
 * identically.
 */
internal class NewDocAction(
    private val model: String,
    private val memory: ProgramTabMemory,
    private val context: Context,
    private val messageOkDelegate: MutableState<Boolean>,
    private val messageDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        newDoc(
            model = model,
            memory = memory,
            context = context,
            messageOkDelegate = messageOkDelegate,
            messageDelegate = messageDelegate
        )
    }

}
