/*
 * Turns a per-file key function into an index-based key lookup over the captured list.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.CollectorClient

internal class ItemKeyLookup(
    private val key: (CollectorClient.FileInfo) -> Any,
    private val items: List<CollectorClient.FileInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
