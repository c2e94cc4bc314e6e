package com.melvira.tdlogger.ui

internal class UsbDeviceListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as keys; items with equal content types can share reused compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
