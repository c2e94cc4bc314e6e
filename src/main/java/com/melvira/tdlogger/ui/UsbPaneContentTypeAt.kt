package com.melvira.tdlogger.ui

internal class UsbPaneContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Resolves the content type for one position under the same bounds rule as keys.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
