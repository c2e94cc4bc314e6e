/*
 * Invoking this writes true into the shared paletteOpen state, whatever its current value.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

// 打开键板
internal class OpenPaletteAction(private val paletteOpen: MutableState<Boolean>,) : () -> Unit {
    override fun invoke() { paletteOpen.value = true }
}
