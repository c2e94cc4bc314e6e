package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.datafile.ColumnStats

/**
 * Returns null for every valid index; out-of-range indexes throw instead.
 */
internal class ColumnStatsContentType(private val items: List<ColumnStats>) : (Int) -> Any? {
    // Items share no content type; the lookup only keeps the index bounds check.
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
