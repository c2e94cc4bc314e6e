/*
 * Supplies a fresh Compose int state for the selected tab index.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/** 当前选中的 Tab（默认 0）。 */
internal object TabState : () -> MutableIntState {
    /**
     * Each call creates a new state starting at the first tab.
     */
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
