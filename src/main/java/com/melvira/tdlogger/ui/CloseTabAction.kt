package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/**
 * Binds the tab memory and message states so requestClose receives only the tapped index.
 */
internal class CloseTabAction(
    private val memory: ProgramTabMemory,
    private val closingIndexDelegate: MutableState<Int?>,
    private val messageDelegate: MutableState<String>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        requestClose(
            memory = memory,
            closingIndex = closingIndexDelegate,
            message = messageDelegate,
            index = i
        )
    }

}
