/*
 * Writes edited text as-is into the start-time state, with no filtering or validation.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StartTimeSetter(private val startTime: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        startTime.value = text
    }
}
