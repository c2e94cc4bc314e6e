/*
 * Holds a chart's horizontal window and vertical zoom state.
 */
package com.melvira.tdlogger.ui

/** 横向视图（start=左端索引，vis=可见条数，0 表示全部）+ 纵向缩放。 */
data class ChartView(val start: Float = 0f, val vis: Float = 0f, val yZoom: Float = 1f, val yCenter: Float = 0.5f) {
    /**
     * A yZoom up to 1.001 still counts as unzoomed.
     */
    val isZoomed: Boolean get() = vis > 0f || yZoom > 1.001f
}
