/*
 * Trims whitespace, then strips every leading and trailing double quote.
 */
package com.melvira.tdlogger.core

/** 去掉两端空白后再去掉两端引号。 */
internal object QuoteTrimmer : (String) -> String {
    override fun invoke(it: String): String = it.trim().trim('"')
}
