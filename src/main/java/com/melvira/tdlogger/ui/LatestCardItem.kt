package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// One value of the latest record, labelled from the header column or,
// without one, by its position.
class LatestCardItem(
    private val items: List<String>,
    private val header: List<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The header may be shorter than the row, so missing labels fall back to the position.
        val value = items[i]
        val h = header.getOrNull(i)
        // The label is 1-based, so index 0 gets "列 1".
        val label = h?.let { columnLabel(it) } ?: "列 ${i + 1}"
        // Only the first two values, at indices 0 and 1, are marked as timestamps.
        LatestRow(label = label, value = value, isTs = i < 2)
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f))
    }
}
