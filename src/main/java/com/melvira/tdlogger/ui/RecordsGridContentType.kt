/*
 * Every item gets a null content type.
 */
package com.melvira.tdlogger.ui

class RecordsGridContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read only checks that index is in range.
        items[index]
        return null
    }
}
