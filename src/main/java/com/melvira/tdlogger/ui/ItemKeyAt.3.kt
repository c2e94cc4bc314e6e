package com.melvira.tdlogger.ui

/**
 * Adapts a per-item key function to an index lookup. An out-of-range index throws.
 */
class ItemKeyAt(private val key: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
