/*
 * Gives read over total as a Float: read 3 and total 4 yield 0.75.
 */
package com.melvira.tdlogger.ui

internal class ProgressFraction(
    private val read: Int,
    private val total: Int,
) : () -> Float {
    override fun invoke(): Float {
        return read.toFloat() / total
    }

}
