package com.melvira.tdlogger.ui

internal object UsbDeviceListDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to keying by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
