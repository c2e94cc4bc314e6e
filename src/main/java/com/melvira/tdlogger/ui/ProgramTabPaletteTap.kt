/*
 * Pointer-input handler that closes the palette on any tap by clearing the shared open flag, and
 * does nothing else.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPaletteTap(paletteOpen: MutableState<Boolean>) =
    detectTapGestures(onTap = { paletteOpen.value = false })
