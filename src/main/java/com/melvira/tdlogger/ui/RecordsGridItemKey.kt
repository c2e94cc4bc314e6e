/*
 * Builds each item key by calling key with the index and its item.
 */
package com.melvira.tdlogger.ui

class RecordsGridItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
