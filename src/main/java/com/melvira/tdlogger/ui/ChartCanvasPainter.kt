package com.melvira.tdlogger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.melvira.tdlogger.ui.theme.MutedInk

/**
 * The Canvas body of [ChartCanvas] as a named class. It draws from the values the
 * composable captured (kind / chosen / window / gap* geometry / data / view zoom /
 * cursorX / density …) and reads nothing from composition.
 */
internal class ChartCanvasPainter(
    private val kind: ChartKind,
    private val chosen: List<ChartColumn>,
    private val measurer: TextMeasurer,
    private val window: ChartWindow,
    private val view: ChartView,
    private val gapL: Float,
    private val gapT: Float,
    private val plotW: Float,
    private val plotH: Float,
    private val data: ChartData,
    private val legendBand: Float,
    private val cursorX: Float?,
    private val cursorTime: Boolean,
    private val showTrend: Boolean,
    private val density: Density,
    // Window over all rows; used for the availability map's x labels.
    private val fullWindow: ChartWindow,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val gridColor = MutedInk.copy(alpha = 0.55f)
        when (kind) {
            ChartKind.LINE, ChartKind.STEP -> {
                // At most four series are drawn. Any further chosen variables are ignored.
                val list = chosen.take(4)
                // The return leaves the whole draw call, so no grid, labels or cursor are drawn.
                if (list.isEmpty()) { canvas.emptyHint(measurer, "没有可画的变量"); return }
                // With exactly two variables, series[0] uses the left axis and
                // series[1] the right one; three or more share one left axis.
                val sharedAxis = list.size >= 3
                // When three or more series share the left axis, its range spans all of them.
                // Otherwise it covers only the first series.
                val leftR = if (sharedAxis) axisRange(list, window, 0, list.size) else axisRange(list[0].values, window)
                // With the `sharedAxis` test above, this is non-null only when exactly two series are
                // shown.
                val secondRange = if (!sharedAxis && list.size >= 2) axisRange(list[1].values, window) else null
                // Both axes use the view's zoom and center.
                val rangeL = applyZoom(leftR, view.yZoom, view.yCenter)
                val rangeR = secondRange?.let { applyZoom(it, view.yZoom, view.yCenter) }
                // The grid is dashed whenever a right axis is drawn.
                canvas.grid(gapL, gapT, plotW, plotH, gridColor, dualAxis = rangeR != null)
                canvas.yLabels(measurer, gapL, gapT, plotW, plotH, gridColor, rangeL, leftSide = true)
                rangeR?.let { canvas.yLabels(measurer, gapL, gapT, plotW, plotH, gridColor, it, leftSide = false) }
                canvas.xLabels(measurer, data, window, gapL, gapT, plotW, plotH, gridColor)
                // Clip the series to the plot rect so zoomed or panned data never
                // paints into the gutters; labels and legend stay outside the clip.
                canvas.clipRect(gapL, gapT, gapL + plotW, gapT + plotH) {
                    list.forEachIndexed { idx, series ->
                    // Series 1 uses the right axis when there is one.
                    val r = if (idx == 1 && rangeR != null) rangeR else rangeL
                    val color = seriesColor(idx)
                    val path = Path()
                    var started = false
                    var prevY = 0f
                    // Extend one row past each edge of the window (clamped to the data) so the
                    // line runs out to the plot border instead of stopping short. The clip hides
                    // the overshoot. For example, start 10.4 and end 20.2 give rows 9..22.
                    val i0 = maxOf(0, kotlin.math.floor(window.start).toInt() - 1)
                    val i1 = minOf(data.rows - 1, kotlin.math.ceil(window.end).toInt() + 1)
                    for (i in i0..i1) {
                        val v = series.values.getOrNull(i)
                        // A null value ends the current stroke, so the next present value starts a
                        // new subpath with moveTo rather than bridging the hole.
                        if (v == null) { started = false; continue }
                        // Break the line across a logging gap in the record numbers.
                        val prevRec = data.records.getOrNull(i - 1)
                        val rec = data.records.getOrNull(i)
                        // This is only checked while a stroke is running. A jump in record numbers
                        // larger than data.recordGap starts a fresh subpath at this row.
                        if (started && prevRec != null && rec != null && rec - prevRec > data.recordGap) started = false
                        val x = window.x(i, gapL, plotW)
                        val y = canvas.yAt(v, r, gapT, plotH)
                        if (!started) { path.moveTo(x, y); started = true }
                        else if (kind == ChartKind.STEP) { path.lineTo(x, prevY); path.lineTo(x, y) }
                        else path.lineTo(x, y)
                        prevY = y
                    }
                    canvas.drawPath(path, color = color, style = Stroke(width = with(density) { 1.8.dp.toPx() }))
                    // Dots mark individual rows only on LINE charts with at most 40 visible rows.
                    // Above that they would crowd the line.
                    if (kind == ChartKind.LINE && window.vis <= 40f) {
                        for (i in i0..i1) {
                            val v = series.values.getOrNull(i) ?: continue
                            canvas.drawCircle(color, radius = with(density) { 2.2.dp.toPx() },
                                center = Offset(window.x(i, gapL, plotW), canvas.yAt(v, r, gapT, plotH)))
                        }
                    }
                    }
                }
                // The legend sits in the band of height legendBand above the plot, outside the
                // clip.
                canvas.legend(measurer, list, gapL + with(canvas) { 4.dp.toPx() }, gapT - legendBand + with(canvas) { 1.dp.toPx() },
                       dualAxis = rangeR != null)
                // Inspection cursor at cursorX.
                canvas.cursorLine(cursorX, gapL, gapT, plotW, plotH, data, window, list, measurer,
                           withTime = cursorTime)
            }

            ChartKind.SCATTER -> {
                // Needs two variables: first = x-axis, second = y-axis. Falls back
                // to a hint when fewer than two are picked.
                val xs = chosen.getOrNull(0); val ys = chosen.getOrNull(1)
                if (xs == null || ys == null) { canvas.emptyHint(measurer, "散点要选两个变量"); return }
                // Whole-run ranges; scatter ignores the time window.
                val xr = axisRange(xs.values); val yr = axisRange(ys.values)
                canvas.grid(gapL, gapT, plotW, plotH, gridColor, dualAxis = false)
                canvas.yLabels(measurer, gapL, gapT, plotW, plotH, gridColor, yr, leftSide = true)
                // x-axis: labels at the ends of the raw value range.
                canvas.xRangeLabels(measurer, xr, gapL, gapT, plotW, plotH, gridColor)
                // Build the (x,y) cloud once — it feeds both the dots and the trend line.
                val cloud = ArrayList<Offset>()
                // Points pair x and y by row index. A row is skipped when either value is null or
                // ys has no entry at that index.
                for (i in xs.values.indices) {
                    val x = xs.values[i]; val y = ys.values.getOrNull(i) ?: continue
                    if (x != null) cloud.add(Offset(canvas.xAtRaw(x, xr, gapL, plotW), canvas.yAt(y, yr, gapT, plotH)))
                }
                // One colour: scatter is a two-variable view.
                val scatterColor = seriesColor(0)
                for (p in cloud) {
                    canvas.drawCircle(scatterColor, radius = with(density) { 2.6.dp.toPx() }, center = p)
                }
                // Least-squares trend line through the cloud in screen coordinates,
                // only when requested, with at least three points and some x spread.
                if (showTrend && cloud.size >= 3) {
                    // The fit is done in screen pixels, so the endpoints below can be drawn
                    // without mapping back to data values. For example, points (0,10), (10,20) and
                    // (20,30) give sxy=200, sxx=200, slope 1 and intercept 10.
                    val n = cloud.size.toDouble()
                    val mx = cloud.sumOf { it.x.toDouble() } / n
                    val my = cloud.sumOf { it.y.toDouble() } / n            // screen px
                    var sxy = 0.0; var sxx = 0.0
                    for (p in cloud) { sxy += (p.x - mx) * (p.y - my); sxx += (p.x - mx) * (p.x - mx) }
                    // If every point has the same x, sxx is zero and no slope exists, so no line
                    // is drawn.
                    if (sxx > 1e-6) {
                        val slopePx = sxy / sxx                              // y-per-x in screen px
                        val intercept = my - slopePx * mx
                        // The trend line spans only from the leftmost to the rightmost point.
                        val left = cloud.minOf { it.x }; val right = cloud.maxOf { it.x }
                        val yL = (slopePx * left + intercept).toFloat()
                        val yR = (slopePx * right + intercept).toFloat()
                        canvas.drawLine(
                            color = scatterColor.copy(alpha = 0.65f),
                            start = Offset(left, yL), end = Offset(right, yR),
                            strokeWidth = with(density) { 1.4.dp.toPx() },
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(with(density) { 5.dp.toPx() }, with(density) { 4.dp.toPx() }), 0f),
                        )
                    }
                }
                // Axis titles so the x/y variables are unambiguous.
                canvas.axisTitles(measurer, xs.name, ys.name, gapL, gapT, gridColor)
            }

            ChartKind.AVAILABILITY -> {
                // Availability map: one lane per variable across all rows; a filled
                // block means a value is present, blank means missing. With at least
                // 1.5 px per row each row gets its own cell; otherwise runs of pixel
                // columns that hasValue reports as filled are drawn as blocks.
                val pick = chosen.ifEmpty { data.series.take(1) }
                if (pick.isEmpty()) { canvas.emptyHint(measurer, "没有可检查的变量"); return }
                val n = pick.size
                // Each lane is at most 22dp tall and shrinks to plotH / n when many variables
                // share the plot.
                val lane = minOf(with(density) { 22.dp.toPx() }, plotH / n)
                pick.forEachIndexed { i, s ->
                    val y = gapT + i * lane
                    // Blocks leave 6dp between lanes but are never thinner than 3 px.
                    val h = (lane - with(density) { 6.dp.toPx() }).coerceAtLeast(3f)
                    // Lane backdrop → the gaps show through as absent.
                    canvas.drawRect(color = MutedInk.copy(alpha = 0.10f),
                                    topLeft = Offset(gapL, y), size = Size(plotW, h))
                    val drawColor = seriesColor(i)
                    // Pixels per row: wide enough → one cell per row, else per-pixel coverage.
                    val perPx = plotW / Math.max(1, data.rows)
                    if (perPx >= 1.5f) {
                        val cellW = perPx
                        s.values.forEachIndexed { row, v ->
                            if (v == null) return@forEachIndexed
                            canvas.drawRect(color = drawColor.copy(alpha = 0.85f),
                                            topLeft = Offset(gapL + row * cellW, y),
                                            size = Size(Math.max(1f, cellW - 0.6f), h))
                        }
                    } else {
                        // Consecutive pixel columns with data are drawn as one block.
                        val cols = plotW.toInt().coerceAtLeast(1)
                        var runStart = -1
                        for (px in 0 until cols) {
                            val hit = hasValue(s.values, px, cols)
                            if (hit && runStart < 0) runStart = px
                            // A run closes on the first empty column, ending at the previous
                            // pixel. It also closes at the last column, which is included if it
                            // has a value. For example, hits at 3..5 and a miss at 6 give a block
                            // 3 px wide.
                            if ((!hit || px == cols - 1) && runStart >= 0) {
                                val runEnd = if (hit && px == cols - 1) px else px - 1
                                canvas.drawRect(color = drawColor.copy(alpha = 0.85f),
                                                topLeft = Offset(gapL + runStart, y),
                                                size = Size((runEnd - runStart + 1).toFloat(), h))
                                runStart = -1
                            }
                        }
                    }
                    // Variable label on its lane (no axis to hang it on).
                    canvas.drawLabel(measurer, s.name,
                              Offset(gapL + with(canvas) { 2.dp.toPx() }, y + h * 0.15f),
                              Color.White.copy(alpha = 0.95f))
                }
                // X labels for the full data window, below the lanes.
                canvas.xLabels(measurer, data, fullWindow, gapL, gapT, plotW,
                        Math.max(1f, n * lane + with(canvas) { 2.dp.toPx() }), gridColor)
                // Total missing values over the whole run, or a note that there are none.
                val nGaps = pick.sumOf { histogramMissing(it.values) }
                canvas.drawLabel(measurer,
                    if (nGaps == 0) "无缺数" else "共 $nGaps 个缺数（空白处）",
                    Offset(gapL, gapT + n * lane + with(canvas) { 14.dp.toPx() }), gridColor)
            }

            ChartKind.HISTOGRAM -> {
                val v = chosen.firstOrNull()
                    ?: run { canvas.emptyHint(measurer, "选一个变量看分布"); return }
                val bins = histogram(v.values, BINS)
                val maxBin = bins.maxOrNull() ?: 0
                // The bar axis runs from 0 to 10% above the tallest bin, with a floor of 1 so
                // all-empty data still gives a non-zero range. For example, a maxBin of 20 gives
                // 0..22.
                val r = 0.0..(maxBin.coerceAtLeast(1) * 1.1)
                canvas.grid(gapL, gapT, plotW, plotH, gridColor, dualAxis = false)
                canvas.yLabels(measurer, gapL, gapT, plotW, plotH, gridColor, r, leftSide = true)
                // The x ends are the minimum and maximum present values, or 0..0 when all values
                // are null.
                canvas.xRangeLabels(measurer, (v.values.filterNotNull().minOrNull() ?: 0.0)..(v.values.filterNotNull().maxOrNull() ?: 0.0),
                             gapL, gapT, plotW, plotH, gridColor)
                val bw = plotW / bins.size
                val color = seriesColor(0)
                bins.forEachIndexed { i, c ->
                    if (c == 0) return@forEachIndexed
                    // Bar height is proportional to the count. For example, a count of 20 on a
                    // 0..22 axis with plotH 220 gives 200 px.
                    val h = (c / r.endInclusive * plotH).toFloat()
                    canvas.drawRect(color = color.copy(alpha = 0.75f),
                                    topLeft = Offset(gapL + i * bw + 1f, gapT + plotH - h),
                                    size = Size((bw - 2f).coerceAtLeast(1f), h))
                }
                val nMissing = histogramMissing(v.values)
                canvas.drawLabel(measurer, "${v.name} · $nMissing 个缺数",
                    Offset(gapL + with(canvas) { 2.dp.toPx() }, gapT + with(canvas) { 2.dp.toPx() }), gridColor)
            }

            else -> {}
        }
    }
}
