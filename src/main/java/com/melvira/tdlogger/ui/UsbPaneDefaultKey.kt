package com.melvira.tdlogger.ui

internal object UsbPaneDefaultKey : (Any?) -> Nothing? {
    /**
     * Returning null lets the lazy list key this item by its index.
     */
    override fun invoke(item: Any?): Nothing? = null
}
