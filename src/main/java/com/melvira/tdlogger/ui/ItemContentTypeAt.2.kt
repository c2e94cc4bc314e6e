package com.melvira.tdlogger.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same bounds as items; maps a position to that item's content type.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
