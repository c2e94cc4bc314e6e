package com.melvira.tdlogger.ui

private class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * The index must lie within items, or items[i] throws.
     */
    public override operator fun invoke(i: Int): Any {
        return key(items[i])
    }
}
