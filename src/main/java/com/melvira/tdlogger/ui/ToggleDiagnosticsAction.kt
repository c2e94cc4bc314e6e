package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class ToggleDiagnosticsAction(
    private val showDiagnosticsDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each call flips the flag, so two calls restore the original state.
        showDiagnosticsDelegate.value = !showDiagnosticsDelegate.value
    }

}
