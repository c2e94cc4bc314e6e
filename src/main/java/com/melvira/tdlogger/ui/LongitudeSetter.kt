/*
 * Stores each new longitude text unchanged in the shared Compose state, as a callback.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class LongitudeSetter(private val longitude: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { longitude.value = value }
}
