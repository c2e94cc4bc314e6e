package com.melvira.tdlogger.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
