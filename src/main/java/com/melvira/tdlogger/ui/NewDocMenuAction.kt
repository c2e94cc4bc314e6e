package com.melvira.tdlogger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class NewDocMenuAction(
    private val model: String,
    private val memory: ProgramTabMemory,
    private val context: Context,
    private val messageOkDelegate: MutableState<Boolean>,
    private val messageDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        newDoc(
            model = model,
            memory = memory,
            context = context,
            messageOk = messageOkDelegate,
            message = messageDelegate
        )
    }

}
