package com.melvira.tdlogger.ui

// Every list item has the same (null) content type.
internal object BluetoothNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every device lets all rows share one reuse pool.
     */
    override fun invoke(it: Any?): Nothing? = null
}
