package com.melvira.tdlogger.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without acting on them. */
internal suspend fun PointerInputScope.detectTapIgnored() = detectTapGestures(onTap = {})
