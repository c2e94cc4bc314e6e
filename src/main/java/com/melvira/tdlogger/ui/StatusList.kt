/*
 * Builds the status card body from the status map. When the map is empty it shows a muted hint to
 * tap the refresh button above. Otherwise it shows key/value rows separated by thin dividers.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.ui.theme.MutedInk

internal fun StatusList(
    statusMapState: MutableState<Map<String, String>>,
    statusExpandedState: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
        if (statusMapState.value.isEmpty()) {
            Text(
                "点上方「刷新状态」读取。",
                color = MutedInk,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            val visibleEntries = if (statusExpandedState.value) {
                statusMapState.value.entries.toList()
            } else {
                // The collapsed view shows the first six entries in map iteration order. For
                // example, with 7 entries six rows show, and StatusButton's more-than-six rule
                // supplies the button that reveals the seventh.
                statusMapState.value.entries.take(6)
            }
            // Dividers go only between rows, so n rows get n - 1 dividers.
            visibleEntries.forEachIndexed { index, entry ->
                if (index > 0) ThinDivider()
                KeyValueRow(entry.key, entry.value)
            }
        }
}
