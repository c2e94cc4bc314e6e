/*
 * Text-change callback that stores each new value into the shared name state.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class ImportNameSink(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        name.value = it
    }
}
