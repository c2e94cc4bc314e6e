package com.melvira.tdlogger.ui

/**
 * Returns null for every item, so no custom key is supplied.
 */
object DefaultItemKey : (Any) -> Any? { override fun invoke(item: Any) = null }
