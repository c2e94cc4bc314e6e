/*
 * Switches the active tab and clears the status message, but ignores taps on the tab that was
 * active when the action was built.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class TabSelectAction(
    private val activeIndex: Int,
    private val memory: ProgramTabMemory,
    private val message: MutableState<String>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        if (i != activeIndex) {
            memory.activeIndex.intValue = i
            message.value = ""
        }
    }
}
