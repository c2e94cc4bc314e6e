package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.LogEntry

@Composable
fun TerminalTabItem(
    scope: LazyItemScope,
    index: Int,
    items: List<LogEntry>,
    showHex: MutableState<Boolean>,
) {
    // index must be valid for items, or this throws.
    val entry = items[index]
    // Reading value here makes the row recompose when hex mode is toggled.
    LogRow(entry, showHex.value)
}
