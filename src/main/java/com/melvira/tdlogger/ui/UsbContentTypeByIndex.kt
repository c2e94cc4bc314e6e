/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.melvira.tdlogger.ui

internal class UsbContentTypeByIndex<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
