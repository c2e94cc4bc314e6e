package com.melvira.tdlogger.ui

// Every list item has the same (null) content type.
internal object UsbNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every probe lets all USB rows share one reuse pool.
     */
    override fun invoke(it: Any?): Nothing? = null
}
