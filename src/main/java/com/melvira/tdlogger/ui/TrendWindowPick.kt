/*
 * Menu action for one trend window: it closes the window menu and then stores the chosen minutes
 * in memory.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class TrendWindowPick(
    private val memory: DataTabMemory,
    private val minutes: Int,
    private val windowMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        windowMenu.value = false
        memory.trendWindowMin.intValue = minutes
    }
}
