/*
 * Builds a clamped visible index range from a ChartView and maps row indices to and from screen x.
 */
package com.melvira.tdlogger.ui

/** 当前视窗：start..start+vis 的连续索引区间，按需映射到屏幕坐标。 */
class ChartWindow(val start: Float, val vis: Float) {
    val end: Float get() = start + vis
    /**
     * Index start lands at left and start+vis-1 at left+width (e.g. start 0, vis 5, width 100:
     * index 4 maps to 100); a window of one row is centred.
     */
    fun x(idx: Int, left: Float, width: Float): Float =
        if (vis <= 1f) left + width / 2f else left + width * (idx - start) / (vis - 1f)

    /** 屏幕 x → 数据索引（夹紧到有效索引）。 */
    fun indexAt(x: Float, left: Float, width: Float, rows: Int): Int {
        if (rows <= 0) return 0
        // Flooring width at 1 avoids division by zero.
        val f = ((x - left) / width.coerceAtLeast(1f)).coerceIn(0f, 1f)
        return (start + (vis - 1f) * f).toInt().coerceIn(0, rows - 1)
    }

    companion object {
        fun of(rows: Int, view: ChartView): ChartWindow {
            if (rows <= 0) return ChartWindow(0f, 1f)
            // A vis of 0 or less means all rows.
            val vis = if (view.vis <= 0f) rows.toFloat() else view.vis.coerceIn(1f, rows.toFloat())
            // Keeps the window from running past the last row.
            val start = view.start.coerceIn(0f, (rows - vis).coerceAtLeast(0f))
            return ChartWindow(start, vis)
        }
    }
}
