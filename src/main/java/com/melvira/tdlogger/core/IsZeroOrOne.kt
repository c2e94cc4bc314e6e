/*
 * Predicate that is true only for the integers 0 and 1.
 */
package com.melvira.tdlogger.core

/** 判断取值是否为 0 或 1。 */
internal object IsZeroOrOne : (Int) -> Boolean {
    override fun invoke(it: Int): Boolean = it == 0 || it == 1
}
