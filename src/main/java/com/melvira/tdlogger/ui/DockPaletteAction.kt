/*
 * Click handler that sets the shared pin-mode state to 2 when invoked.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class DockPaletteAction(
    private val pinMode: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        pinMode.value = 2
    }
}
