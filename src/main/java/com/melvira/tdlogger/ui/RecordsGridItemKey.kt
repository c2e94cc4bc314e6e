package com.melvira.tdlogger.ui

class RecordsGridItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val v = items[index]
        return key(index, v)
    }
}
