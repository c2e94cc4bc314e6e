package com.melvira.tdlogger.ui

/**
 * True only for exactly 0. Negative counts give false.
 */
internal class IsZeroCount : suspend (Int) -> Boolean {
    override suspend fun invoke(count: Int) = count == 0
}
