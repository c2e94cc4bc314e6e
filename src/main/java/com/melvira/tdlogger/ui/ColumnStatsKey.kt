/*
 * Adapts a key function that takes an index and an item into a key lookup that takes only an
 * index, over the given list.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.datafile.ColumnStats

internal class ColumnStatsKey(
    private val key: (index: Int, item: ColumnStats) -> Any,
    private val items: List<ColumnStats>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
