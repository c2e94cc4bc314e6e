/*
 * Adapts a per-item content-type function to an index-based one by looking up items[i]; an index
 * outside items throws.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.CollectorClient

internal class PublicVarContentTypeAt(
    private val contentType: (CollectorClient.PublicVar) -> Any?,
    private val items: List<CollectorClient.PublicVar>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
