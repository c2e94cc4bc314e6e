package com.melvira.tdlogger.ui

class RecordsGridItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Unlike the other key classes, both the key function and this result may be null.
     */
    override fun invoke(index: Int): Any? {
        val v = items[index]
        return key(index, v)
    }
}
