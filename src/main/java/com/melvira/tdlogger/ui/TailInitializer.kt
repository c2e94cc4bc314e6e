/*
 * Creates a new mutable Int state starting at 3 on each call.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object TailInitializer : () -> MutableIntState {
    override fun invoke() = mutableIntStateOf(3)
}
