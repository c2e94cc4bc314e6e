/*
 * Supplies a fresh Compose state that holds the default debug TCP port.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** debug TCP Port（默认 5020）。 */
internal object DebugPortState : () -> MutableState<String> {
    /**
     * The port is held as a String, not a number.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("5020")
}
