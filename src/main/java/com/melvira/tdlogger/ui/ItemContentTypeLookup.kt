/*
 * Turns a per-file content-type function into an index lookup over a fixed list; an out-of-range
 * index throws.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.CollectorClient

internal class ItemContentTypeLookup(
    private val contentType: (CollectorClient.FileInfo) -> Any?,
    private val items: List<CollectorClient.FileInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
