/*
 * Turns the horizontal scroll offset into a range of column indices, using colStarts to find the
 * column under the left edge and the last column that starts before the right edge.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.ScrollState

// Columns that intersect the horizontal viewport, widened by one column on each side
internal class VisibleColumnsRange(
    private val columns: Int,
    private val hScroll: ScrollState,
    private val viewportPx: Float,
    private val colStarts: FloatArray
) : () -> IntRange {
    override operator fun invoke(): IntRange {
        if (columns <= 0) return 0..0
        val x0 = hScroll.value
        val x1 = x0 + viewportPx
        var first = 0
        // colStarts must hold one ascending start offset per column.
        while (first < columns - 1 && colStarts[first + 1] <= x0) first++
        var last = first
        while (last < columns - 1 && colStarts[last + 1] < x1) last++
        val start = (first - 1).coerceAtLeast(0)
        val end = (last + 1).coerceAtMost(columns - 1)
        return start..end
    }
}
