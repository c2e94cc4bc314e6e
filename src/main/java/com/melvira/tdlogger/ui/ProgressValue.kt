package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/**
 * Exposes a float state as a supplier that reads its value on each call.
 */
internal class ProgressValue(private val progress: MutableState<Float>) : () -> Float {
    override fun invoke() = progress.value
}
