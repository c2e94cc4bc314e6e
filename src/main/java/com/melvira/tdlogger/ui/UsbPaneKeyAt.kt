package com.melvira.tdlogger.ui

internal class UsbPaneKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Looks up the key for one position; index must be within items' bounds.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
