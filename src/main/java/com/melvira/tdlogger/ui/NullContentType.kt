package com.melvira.tdlogger.ui

/**
 * Gives every item a null content type, so all items are treated alike.
 */
private object NullContentType : (Any?) -> Nothing? {
    public override operator fun invoke(it: Any?) = null
}
