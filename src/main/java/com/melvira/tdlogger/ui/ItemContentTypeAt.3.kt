package com.melvira.tdlogger.ui

/**
 * Works the same way as ItemKeyAt, and items[i] throws when i falls outside the list.
 */
class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
