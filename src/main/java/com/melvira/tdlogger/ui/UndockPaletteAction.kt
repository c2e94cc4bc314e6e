/*
 * Click handler that sets pin mode to 1 and closes the palette in the same call.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class UndockPaletteAction(
    private val pinMode: MutableState<Int>,
    private val paletteOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pinMode.value = 1
        paletteOpen.value = false
    }
}
