package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Header column shown with a dash in place of a value when there are no records.
class NoRecordsItem(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // Every header column gets a row, even though there are no values.
        // isTs is always false here, since a dash is not a timestamp.
        LatestRow(label = columnLabel(items[i]), value = "—", isTs = false)
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f))
    }
}
