/*
 * A content-type function that returns null for every item.
 */
package com.melvira.tdlogger.ui

object PublicVarNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
