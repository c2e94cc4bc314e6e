/*
 * Supplies a fresh Compose state that holds the default debug host as editable text.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** debug / 模拟器联调 Host（默认 10.0.2.2）。 */
internal object DebugHostState : () -> MutableState<String> {
    /**
     * Each call creates a new, independent state.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("10.0.2.2")
}
