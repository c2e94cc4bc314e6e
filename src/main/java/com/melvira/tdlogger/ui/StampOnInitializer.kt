/*
 * Creates a new mutable Boolean state starting true on each call.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object StampOnInitializer : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(true)
}
