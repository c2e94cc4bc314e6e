/*
 * Callback object that closes the palette by setting its shared open flag to false.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class ProgramTabPaletteClose(
    private val paletteOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        paletteOpen.value = false
    }
}
