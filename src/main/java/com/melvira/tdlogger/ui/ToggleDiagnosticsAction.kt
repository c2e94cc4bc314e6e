/*
 * Flips whether the diagnostics list is shown each time the action is invoked.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class ToggleDiagnosticsAction(
    private val showDiagnostics: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDiagnostics.value = !showDiagnostics.value
    }

}
