/*
 * Adapts requestClose into an (Int) -> Unit tab-close callback, which forwards the tapped index
 * together with the shared tab memory and message state.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class CloseTabAction(
    private val memory: ProgramTabMemory,
    private val closingIndex: MutableState<Int?>,
    private val message: MutableState<String>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        requestClose(
            memory = memory,
            closingIndex = closingIndex,
            message = message,
            index = i
        )
    }

}
