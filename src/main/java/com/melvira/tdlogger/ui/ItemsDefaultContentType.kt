package com.melvira.tdlogger.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal inline val ItemsDefaultContentType: (Any?) -> Nothing? get() = { null }
