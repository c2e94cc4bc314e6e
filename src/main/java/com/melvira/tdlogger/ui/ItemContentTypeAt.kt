package com.melvira.tdlogger.ui

private class ItemContentTypeAt(private val contentType: (Any?) -> Any?,
                                private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Looks up the item at index i. An out-of-range index throws.
     */
    public override operator fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
