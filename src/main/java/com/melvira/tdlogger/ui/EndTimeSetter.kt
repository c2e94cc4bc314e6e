/*
 * Stores edited text into the end-time state without any filtering.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class EndTimeSetter(private val endTime: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        endTime.value = text
    }
}
