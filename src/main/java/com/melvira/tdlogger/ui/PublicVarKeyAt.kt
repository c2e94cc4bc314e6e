/*
 * Turns a per-item key function into an index-based one by applying it to items[i].
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.CollectorClient

internal class PublicVarKeyAt(
    private val key: (CollectorClient.PublicVar) -> Any,
    private val items: List<CollectorClient.PublicVar>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
