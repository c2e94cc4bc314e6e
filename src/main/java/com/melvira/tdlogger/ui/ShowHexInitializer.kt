/*
 * Creates a new mutable Boolean state starting false on each call.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ShowHexInitializer : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
