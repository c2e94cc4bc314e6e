package com.melvira.tdlogger.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if i is outside items; the key is taken from the item, not its index.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
