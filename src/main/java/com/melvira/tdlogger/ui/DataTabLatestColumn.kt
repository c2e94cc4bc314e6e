/*
 * Fills a lazy column with one labelled row for each value of the latest record, using the header
 * for the labels.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyListScope

internal class DataTabLatestColumn(
    private val row: List<String>,
    private val header: List<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
            // One renderer is built per call and reused for every index.
            val itemContent = LatestCardItem(row, header)
            // One item per value, keyed by its position.
            items(row.size, LatestCardItemKey({ i, _ -> i }, row), LatestCardContentType(row)) { i -> itemContent(this, i) }
        }
    }
}
