/*
 * Click handler for the status card. Each call inverts the shared expanded flag, so two calls
 * restore it.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StatusToggleAction(
    private val statusExpandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        statusExpandedState.value = !statusExpandedState.value
    }
}
