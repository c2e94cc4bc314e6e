package com.melvira.tdlogger.ui

internal class UsbDeviceListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's key; index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
