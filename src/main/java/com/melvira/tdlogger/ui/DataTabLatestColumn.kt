package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyListScope

private class DataTabLatestColumn(
    private val row: List<String>,
    private val header: List<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
            val itemContent = LatestCardItem(row, header)
            // One item per value with no key, so items are identified by position alone.
            items(row.size, null, LatestCardContentType(row)) { i -> itemContent(this, i) }
        }
    }
}
