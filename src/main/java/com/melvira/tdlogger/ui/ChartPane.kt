/*
 * Draws a chart screen in Compose. ChartPane turns the record table into ChartData and remembers
 * four pieces of state: the chosen series, the trend toggle, the cursor pixel and the zoom/pan
 * view. It shows a toolbar above either an empty-table message or ChartCanvas. ChartCanvas works
 * out paddings and the plot size from its constraints, installs pointer handlers and hands the
 * state to a painter on each draw pass. The handlers pass new views and cursor positions back up
 * through onView and onCursor. Line and step charts get two-finger zoom and pan through the pure
 * applyChartGesture, while other kinds only take taps. The remaining functions scale values to
 * pixels, compute axis ranges and bins, draw the grid, labels, legend and cursor, and shorten time
 * stamps.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.ui.theme.MutedInk

import java.util.Locale

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 图形页：工具栏（绘图类型下拉、散点趋势线开关、变量芯片、复位视图）+ 画布。
 * 折线/阶梯支持双指缩放平移与光标。
 *
 * 纯 Canvas 文字绘制（DrawScope.drawText），等宽字体保对齐。
 */

internal const val BINS = 12

/**
 * Palette picked by seriesColor with a modulo, so a fifth index would reuse the first colour.
 */
private val SERIES = listOf(Color(0xFF00897B), Color(0xFFE07A00), Color(0xFF3D5AFE), Color(0xFFD81B60))

@Composable
fun ChartPane(
    table: CollectorClient.RecordTable,
    kind: ChartKind,
    onKindChange: (ChartKind) -> Unit,
    selected: List<String>,
    onSelectedChange: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
    /** 为 true 时强制折线、不显示绘图类型下拉。 */
    lineOnly: Boolean = false,
    /** 光标处是否带记录序号与时间。 */
    cursorTime: Boolean = true,
) {
    // Rebuilt only when a different table instance arrives, not on every recomposition.
    val data = remember(table) { ChartData.from(table) }
    // 选中的序列：优先用上次选的（与当前列取交集），否则取前 2 个。
    val active = remember(data, selected) {
        // Example: columns [a,b,c] with selected=[a,z] gives [a]. If selected is empty or names
        // only missing columns, the result is [a,b]. With a single column, take(2) yields just
        // that one.
        val names = data.series.map { it.name }
        val kept = selected.filter { it in names }
        kept.ifEmpty { names.take(2) }
    }
    // Trend state lives only in this composition and survives switching between chart kinds.
    var showTrend by remember { mutableStateOf(true) } // 趋势线默认显示
    var typeMenu by remember { mutableStateOf(false) }
    // 光标（横坐标 px，null=无选中）。
    var cursorX by remember { mutableStateOf<Float?>(null) }
    // 绘图视图：窗口起点 + 可见数量(缩放) + y 轴缩放/中心；表头变化时复位。
    val viewKey = remember(table.header) { table.header.joinToString("|") }
    var view by remember(viewKey) { mutableStateOf(ChartView()) }

    // lineOnly 时强制折线。
    val kind = if (lineOnly) ChartKind.LINE else kind

    Column(modifier) {
        // ===== 工具栏：绘图类型下拉 + 趋势线 + 变量芯片 + 复位视图 =====
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!lineOnly) {
                Box(contentAlignment = Alignment.TopStart) {
                    TextButton(onClick = { typeMenu = true }) {
                        Text(
                            kind.label,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Icon(Icons.Default.ArrowDropDown, "")
                    }
                    // Lists every ChartKind; the chosen kind goes to the parent through
                    // onKindChange, which owns it.
                    DropdownMenu(expanded = typeMenu, onDismissRequest = { typeMenu = false }) {
                        ChartKind.entries.forEach { k ->
                            DropdownMenuItem(text = { Text(k.label) }, onClick = {
                                onKindChange(k); typeMenu = false
                            })
                        }
                    }
                }
                Spacer(Modifier.width(2.dp))
            }

            // 趋势线开关只在散点图下显示。
            if (kind == ChartKind.SCATTER) {
                FilterChip(
                    selected = showTrend,
                    onClick = { showTrend = !showTrend },
                    label = { Text("趋势线") },
                )
                Spacer(Modifier.width(4.dp))
            }

            // ===== 变量选择：横向可滑动芯片（不折行，多变量也能滑着挑）=====
            Row(
                modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()), // 横向可滑（不折行）
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                data.series.forEach { s ->
                    val on = s.name in active
                    // Deselecting removes the name and selecting appends it, then take(4) caps the
                    // list. Example: with [a,b,c,d] active, tapping e gives [a,b,c,d,e].take(4) =
                    // [a,b,c,d], so the tap changes nothing. Deselecting every chip sends an empty
                    // list, and active then falls back to the first two columns.
                    FilterChip(selected = on, onClick = {
                        val next = if (on) active - s.name else active + s.name
                        onSelectedChange(next.take(4)) // 最多同显 4 个
                    }, label = { Text(s.name, style = MaterialTheme.typography.labelSmall) })
                }
            }
            // 复位缩放/平移（仅在已缩放时显示）。
            if (view.isZoomed) {
                // Replaces the view with a fresh default ChartView.
                TextButton(onClick = { view = ChartView() }) { Text("复位视图") }
            }
        }

        // The toolbar stays visible when there are no rows; only the canvas is swapped for the
        // message.
        if (data.rows == 0) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("该数据表暂无记录，无法绘制图形。", color = MutedInk, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            // The canvas never writes state itself; it reports changes through onView and
            // onCursor.
            ChartCanvas(
                data = data, kind = kind, active = active, showTrend = showTrend,
                cursorTime = cursorTime,
                view = view, onView = { view = it },
                cursorX = cursorX, onCursor = { cursorX = it },
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .padding(top = 4.dp, bottom = 4.dp),
            )
        }
    }
}

/** 双指手势（纯函数）：捏合同时缩放 x 与 y（围绕捏合中心），横向拖动平移窗口，纵向拖动移动 y 中心。
 *  - [panY]: 上下拖（px），>0 时 y 中心增大。
 *  - [focusRatio]: 绘图区内捏合中心横向比例（0=最左）。
 *  - [plotW]/[plotH]: 绘图区像素宽高（换算手指横向/纵向像素）。 */
internal fun applyChartGesture(
    current: ChartView, rows: Int, zoom: Float, panX: Float, panY: Float, focusRatio: Float,
    plotW: Float, plotH: Float,
): ChartView {
    // With zero or one row there is nothing to zoom, so the view is returned unchanged.
    if (rows <= 1) return current
    // A non-positive vis is read as "all rows visible". Otherwise vis is clamped to at least 2
    // rows and at most rows.
    val curVis = if (current.vis <= 0f) rows.toFloat() else current.vis.coerceIn(2f, rows.toFloat())
    // Start is clamped for the current width before the anchor is computed, so the anchor always
    // falls inside the data.
    val startF = current.start.coerceIn(0f, (rows.toFloat() - curVis).coerceAtLeast(0f))
    val cf = focusRatio.coerceIn(0f, 1f)
    // Anchor is the row under the pinch centre. Example: rows=100, vis 0 (so 100), start 0 and
    // focus 0.5 give anchor 50. Zoom 2 makes newVis 50, and newStart = 50 - 0.5*50 = 25, so the
    // window is 25..75 and row 50 stays under the fingers.
    val anchor = startF + curVis * cf                        // 捏合中心处的数据索引
    // A NaN, infinite, zero or negative zoom factor is treated as no zoom.
    val z = if (zoom.isFinite() && zoom > 0f) zoom else 1f
    val newVis = (curVis / z).coerceIn(2f, rows.toFloat())   // x 缩放（点数）
    // 手指横向拖动 = x 平移。
    val newStart = (anchor - cf * newVis - panX / plotW.coerceAtLeast(1f) * newVis)
        .coerceIn(0f, (rows.toFloat() - newVis).coerceAtLeast(0f))
    // The same factor scales y, clamped to 1..12. Dividing the pan by newYZoom makes drags finer
    // when zoomed: a drag of the full plot height at yZoom 2 moves the centre by 0.5.
    val newYZoom = (current.yZoom * z).coerceIn(1f, 12f)
    val newYCenter = (current.yCenter + (panY / plotH.coerceAtLeast(1f)) / newYZoom).coerceIn(0f, 1f)
    return ChartView(newStart, newVis, newYZoom, newYCenter)
}

/** 折线/阶梯的手势：双指缩放平移交给 [applyChartGesture]，单击放光标、双击收起光标。 */
internal suspend fun PointerInputScope.chartGestures(
    latestView: State<ChartView>, onCursor: (Float?) -> Unit, data: ChartData,
    padLeft: Float, plotW: Float, plotH: Float, padTop: Float, onView: (ChartView) -> Unit,
) = coroutineScope {
    // Tap detection runs in a child coroutine beside transform detection. coroutineScope keeps
    // both running until pointerInput cancels the block.
    launch { cursorGestures(onCursor) }
    // Each event reads latestView.value, so successive pinch steps compound on the newest view.
    // The centroid minus padLeft over plotW gives the focus ratio, and pinches in the left margin
    // clamp to 0.
    detectTransformGestures { centroid, pan, zoom, _ ->
        onView(applyChartGesture(latestView.value, data.rows, zoom, pan.x, pan.y, (centroid.x - padLeft) / plotW, plotW, plotH))
    }
}

/** 光标手势：单击放光标，双击收起。 */
internal suspend fun PointerInputScope.cursorGestures(onCursor: (Float?) -> Unit) =
    detectTapGestures(onDoubleTap = { onCursor(null) }, onTap = { onCursor(it.x) })

/**
 * 记录序号之间的典型间隔：相邻且递增的两条记录之差的最小值（遇到 null 重新开始计）。
 * 例如 record=[24,25,26,27] → 1；record=[20,40,60] → 20；无可比较的相邻对时为 1。
 */
internal fun typicalGapOf(records: List<Int?>): Int {
    // Int.MAX_VALUE marks "no pair seen yet" and becomes 1 at the end.
    var minGap = Int.MAX_VALUE
    var prev: Int? = null
    for (r in records) {
        if (r == null) { prev = null; continue }
        // Equal or decreasing neighbours are skipped. Example: [5,3,4] only counts 3→4 and returns
        // 1.
        if (prev != null && r > prev) minGap = minOf(minGap, r - prev)
        prev = r
    }
    return if (minGap == Int.MAX_VALUE) 1 else minGap
}

@Composable
private fun ChartCanvas(
    data: ChartData,
    kind: ChartKind,
    active: List<String>,
    showTrend: Boolean,
    cursorTime: Boolean,
    view: ChartView,
    onView: (ChartView) -> Unit,
    cursorX: Float?,
    onCursor: (Float?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tm = rememberTextMeasurer()
    val density = LocalDensity.current
    // Follows the order of active and drops names with no matching series.
    val picked = remember(data, active) { active.mapNotNull { n -> data.series.find { it.name == n } } }

    BoxWithConstraints(modifier) {
        val w = with(density) { maxWidth.toPx() }
        val h = with(density) { maxHeight.toPx() }
        // 内边距：左侧留给主轴刻度；右侧双轴（两条折线/阶梯）时留副轴刻度；顶部多条折线/阶梯时加图例高度。
        val padLeft = with(density) { 44.dp.toPx() }
        // The secondary axis is used only for line or step charts with exactly two series; the
        // right padding then widens from 12 dp to 38 dp for its ticks.
        val dual = (kind == ChartKind.LINE || kind == ChartKind.STEP) && picked.size == 2
        val padRight = with(density) { (if (dual) 38f else 12f).dp.toPx() }
        val legendH = if ((kind == ChartKind.LINE || kind == ChartKind.STEP) && picked.size >= 2) {
            with(density) { 15.dp.toPx() }
        } else 0f
        val padTop = with(density) { 12.dp.toPx() } + legendH
        val padBottom = with(density) { 22.dp.toPx() } // 留给横轴刻度
        // Coerced to at least 1 pixel so the pixel scaling and gesture maths never divide by zero
        // on a tiny canvas.
        val plotW = (w - padLeft - padRight).coerceAtLeast(1f)
        val plotH = (h - padTop - padBottom).coerceAtLeast(1f)
        val zoomable = kind == ChartKind.LINE || kind == ChartKind.STEP

        // 可见窗口（随缩放平移）与全量窗口。
        val win = ChartWindow.of(data.rows, view)
        // Spans every row, with a width of at least 1 even when rows is 0.
        val full = ChartWindow(0f, data.rows.toFloat().coerceAtLeast(1f))

        // 手势作用于 pointerInput 闭包，需读最新 view（回调只捕获旧快照）。
        val latestView = rememberUpdatedState(view)
        val gestureMod = if (zoomable) {
            // Restarts when the plot size or the row count changes, so the gesture maths uses the
            // current geometry.
            Modifier.pointerInput(plotW, plotH, data.rows) {
                chartGestures(latestView, onCursor, data, padLeft, plotW, plotH, padTop, onView)
            }
        } else {
            // 其他图形：只留光标手势（双指缩放平移仅折线/阶梯可用）。
            val tapGestures: suspend PointerInputScope.() -> Unit = remember(onCursor) { { cursorGestures(onCursor) } }
            Modifier.pointerInput(kind, tapGestures)
        }
        Canvas(Modifier.fillMaxSize().then(gestureMod)) {
            // A painter is built on every draw pass and invoked with this DrawScope.
            ChartCanvasPainter(kind, picked, tm, win, view, padLeft, padTop, plotW, plotH, data, legendH, cursorX, cursorTime, showTrend, density, full)(this)
        }
    }
}

// ===== 绘制工具 =====

/** values 按 buckets 等分后，第 bucket 段内是否有非空值。 */
internal fun hasValue(values: List<Double?>, bucket: Int, buckets: Int): Boolean {
    val n = values.size
    if (n == 0) return false
    // Long arithmetic keeps bucket*n from overflowing. Example: n=10 and buckets=4 give the slices
    // [0,2), [2,5), [5,7) and [7,10).
    val s0 = ((bucket.toLong() * n / buckets).toInt()).coerceIn(0, n)
    // Coerced to at least s0 so the loop range is never reversed.
    val e0 = (((bucket.toLong() + 1L) * n / buckets).toInt()).coerceIn(s0, n)
    for (i in s0 until e0) if (values[i] != null) return true
    return false
}

internal fun seriesColor(i: Int) = SERIES[i % SERIES.size]

/** 数值 → x 像素（按 range 线性铺满绘图区宽度）。 */
internal fun DrawScope.xAtRaw(raw: Double, range: ClosedFloatingPointRange<Double>, padLeft: Float, plotW: Float): Float {
    // A span of nearly zero becomes 1 to avoid huge values. Example: range 0..10, raw 5, plotW 200
    // and padLeft 44 give 144.
    val span = (range.endInclusive - range.start).let { if (abs(it) > 1e-9) it else 1.0 }
    return padLeft + ((raw - range.start) / span * plotW).toFloat()
}

/** 数值 → y 像素。 */
internal fun DrawScope.yAt(v: Double, r: ClosedFloatingPointRange<Double>, padTop: Float, plotH: Float): Float {
    // Pixel y is inverted: r.start maps to the bottom (padTop+plotH) and r.endInclusive maps to
    // padTop.
    val span = (r.endInclusive - r.start).let { if (abs(it) > 1e-9) it else 1.0 }
    return padTop + plotH - ((v - r.start) / span * plotH).toFloat()
}

/** 一组值的数值范围，上下各留 8% 空白。 */
internal fun axisRange(values: List<Double?>): ClosedFloatingPointRange<Double> = rangeOf(values, 0, values.size)

/** 仅可见窗口内点的数值范围（随缩放平移自适应 y 轴）。 */
internal fun axisRange(values: List<Double?>, win: ChartWindow): ClosedFloatingPointRange<Double> {
    // If the window covers no rows the slice is empty, and rangeOf returns its 0..1 fallback.
    val span = visibleIndices(values.size, win)
    return rangeOf(values, span.first, span.last + 1)
}

/** 可见窗口覆盖的行下标（两端各取整到整行，限在 [0, size) 内）。 */
internal fun visibleIndices(size: Int, win: ChartWindow): IntRange =
    floor(win.start).toInt().coerceAtLeast(0) until (ceil(win.end).toInt() + 1).coerceAtMost(size)

/**
 * 多条序列共享 y 轴：取 [from, to) 各序列可见窗口范围的并集。
 */
internal fun axisRange(vars: List<ChartColumn>, win: ChartWindow, from: Int, to: Int):
        ClosedFloatingPointRange<Double> {
    // Each series range is already padded by 8%, so the union keeps that padding at both ends.
    var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
    for (i in from until to) {
        val r = axisRange(vars[i].values, win)
        // 一条在可见窗口内全空的范围是 (0,1) 兜底——别让它污染 y 轴。
        if (visibleIndices(vars[i].values.size, win).any { vars[i].values[it] != null }) { if (r.start < lo) lo = r.start; if (r.endInclusive > hi) hi = r.endInclusive }
    }
    // No series had a visible value, so the fixed 0..1 range is used.
    return if (lo > hi) 0.0..1.0 else lo..hi
}

internal fun rangeOf(values: List<Double?>, from: Int, to: Int): ClosedFloatingPointRange<Double> {
    var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
    for (i in from until to) {
        // getOrNull lets `to` run past the end of the list and skips nulls.
        val v = values.getOrNull(i) ?: continue
        if (v < lo) lo = v
        if (v > hi) hi = v
    }
    // All values were null or the slice was empty, so an unpadded 0..1 range is returned.
    if (lo > hi) return 0.0..1.0
    // A flat series is widened by 1 each way. Example: [5,5] becomes 4..6, then 3.84..6.16 after
    // padding.
    if (hi - lo < 1e-9) { lo -= 1.0; hi += 1.0 }
    // Example: [2,4] has span 2 and pad 0.16, giving 1.84..4.16.
    val pad = (hi - lo) * 0.08
    return (lo - pad)..(hi + pad)
}

/**
 * y 轴缩放：以 center（归一化 0..1，越大越靠上）处的值为中心、按 z 倍缩小可见范围。
 * z≤1 → 原范围；z>1 → 范围变窄 → 同一数值映射到更大纵向像素（放大）。不换算真值，仅视觉。
 */
internal fun applyZoom(base: ClosedFloatingPointRange<Double>, z: Float, center: Float): ClosedFloatingPointRange<Double> {
    // A factor within 0.001 of 1, or below 1, counts as no zoom.
    if (z <= 1.001f) return base
    val span = (base.endInclusive - base.start).let { if (it > 1e-12) it else 1.0 }
    val half = span / 2.0 / z
    // Example: base 0..100, z=2, centre 0.5 gives half 25 and 25..75. Centre 1 gives 75..125,
    // which can reach past the base range.
    val cv = base.start + span * center.coerceIn(0f, 1f)
    return (cv - half)..(cv + half)
}

/** 把数值按其最小~最大范围等分 bins 统计计数（柱状图）。 */
internal fun histogram(values: List<Double?>, bins: Int): List<Int> {
    val vals = values.filterNotNull()
    // All-null input gives a list of zero counts.
    if (vals.isEmpty()) return List(bins) { 0 }
    val lo = vals.min(); val hi = vals.max()
    val counts = IntArray(bins)
    val span = hi - lo
    // When every value is equal they all go to bin bins/2, which is bin 6 for BINS=12.
    if (span < 1e-12) { counts[bins / 2] = vals.size; return counts.toList() }
    val step = span / bins
    vals.forEach { v ->
        counts[((v - lo) / step).toInt().coerceIn(0, bins - 1)]++
    }
    return counts.toList()
}

/** 无数据（null）的点数。 */
internal fun histogramMissing(values: List<Double?>): Int = values.count { it == null }

// ===== 小工具 =====

internal fun fmt(v: Double): String {
    // NaN and infinite values print as an empty string.
    if (v.isInfinite() || v.isNaN()) return ""
    val a = abs(v)
    return when {
        // Example: 12345 prints as 1.235e+04, 150.4 as 150, 12.34 as 12.3, 0.5 as 0.500 and 0.0 as
        // 0.000. Locale.US forces a dot as the decimal mark.
        a >= 10000 || (a < 0.001 && v != 0.0) -> String.format(Locale.US, "%.3e", v)
        a >= 100 -> String.format(Locale.US, "%.0f", v)
        a >= 10 -> String.format(Locale.US, "%.1f", v)
        a >= 1 -> String.format(Locale.US, "%.2f", v)
        else -> String.format(Locale.US, "%.3f", v)
    }
}

internal fun DrawScope.drawLabel(tm: TextMeasurer, text: String, at: Offset, color: Color) {
    drawText(
        tm,
        text,
        topLeft = at,
        style = TextStyle(color = color, fontFamily = FontFamily.Monospace, fontSize = 9.5.sp),
    )
}

/** 无数据提示：在画布正中绘制灰色文字。 */
internal fun DrawScope.emptyHint(tm: TextMeasurer, text: String) {
    // Centred on the whole canvas, not just the plot area.
    val measured = tm.measure(text, TextStyle(color = MutedInk, fontSize = 12.sp))
    drawText(
        measured,
        topLeft = Offset(
            (size.width - measured.size.width) / 2f,
            (size.height - measured.size.height) / 2f,
        ),
    )
}

/** 网格：5 条水平线 + 左右边框；双轴时右边框加粗。 */
internal fun DrawScope.grid(
    left: Float, top: Float, width: Float, height: Float, ink: Color, dualAxis: Boolean,
) {
    val line = ink.copy(alpha = 0.22f)
    for (i in 0 until 5) {
        // Lines sit at quarter steps from top to bottom, the same y positions yLabels uses for its
        // five ticks.
        val y = i * height / 4f + top
        drawLine(line, Offset(left, y), Offset(left + width, y), strokeWidth = 1f)
    }
    val bottom = top + height
    drawLine(line, Offset(left, top), Offset(left, bottom), strokeWidth = 1f)
    val right = left + width
    drawLine(line, Offset(right, top), Offset(right, bottom), strokeWidth = 1f)
    if (dualAxis) {
        // Drawn over the thin right border, so dual axes show a darker, thicker edge.
        drawLine(ink.copy(alpha = 0.4f), Offset(right, top), Offset(right, bottom), strokeWidth = 1.5f)
    }
}

/** y 轴数值刻度标签（5 档；leftSide 决定画在左侧还是右侧）。 */
internal fun DrawScope.yLabels(
    tm: TextMeasurer, left: Float, top: Float, width: Float, height: Float, ink: Color,
    range: ClosedFloatingPointRange<Double>, leftSide: Boolean,
) {
    // Example: range 0..1 gives step 0.25 and 3 digits, printing 1.000, 0.750 … 0.000 from top to
    // bottom.
    val step = (range.endInclusive - range.start) / 4.0
    val digits = digitsFor(step)
    // Only the top value's size decides whether every tick switches to fmt.
    val large = abs(range.endInclusive) >= 100000.0
    for (i in 0 until 5) {
        val v = range.endInclusive - i * step
        val y = top + i * height / 4f
        // Labels sit 5px outside the plot and are centred vertically on their grid line.
        val text = if (large) fmt(v) else String.format(Locale.US, "%." + digits + "f", v)
        val measured = tm.measure(text, TextStyle(color = ink, fontFamily = FontFamily.Monospace, fontSize = 9.sp))
        drawText(
            measured,
            topLeft = Offset(
                if (leftSide) left - measured.size.width - 5f else left + width + 5f,
                y - measured.size.height / 2f,
            ),
        )
    }
}

/** 横轴刻度：在可见窗口内均匀取若干索引（窄屏取得更少）。
 *  多天时显示完整缩写；同一天只显示时间，时间有重复时带秒。 */
internal fun DrawScope.xLabels(
    tm: TextMeasurer, data: ChartData, win: ChartWindow,
    left: Float, top: Float, width: Float, height: Float, ink: Color,
) {
    val rows = data.rows
    if (rows == 0) return
    val narrow = width < 300.dp.toPx()
    val vis = win.vis
    // A window of up to 4 rows gets one tick per whole row; otherwise there are 3 ticks on a plot
    // narrower than 300 dp and 4 on a wider one.
    val count = if (vis <= 4f) vis.toInt().coerceAtLeast(1) else if (narrow) 3 else 4
    // Ticks run evenly from start to start+vis-1. Example: start 10, vis 50 and count 4 give rows
    // 10, 26, 42 and 59.
    val idx = (0 until count).map { k ->
        (if (count == 1) win.start else win.start + (vis - 1f) * k / (count - 1f)).toInt().coerceIn(0, rows - 1)
    }
    val days = idx.map { dayOf(data.labels.getOrNull(it) ?: "") }
    // Counts as one day when the ticks share at most one distinct non-empty date.
    val sameDay = days.filter { it.isNotEmpty() }.distinct().size <= 1
    // Seconds are added only on a single day when two ticks would show the same hour and minute.
    val needSeconds = sameDay && idx.map { timeOf(data.labels.getOrNull(it) ?: "") }.distinct().size < count
    for (i in idx) {
        val raw = data.labels.getOrNull(i) ?: ""
        val text = when {
            !sameDay -> shortTime(raw)
            needSeconds -> clockOf(raw).ifEmpty { timeOf(raw) }
            else -> timeOf(raw).ifEmpty { shortTime(raw) }
        }
        if (text.isEmpty()) continue
        val measured = tm.measure(text, TextStyle(color = ink, fontFamily = FontFamily.Monospace, fontSize = 8.5.sp))
        // Each label is centred on its row's x, then clamped so it stays within the canvas.
        val x = (win.x(i, left, width) - measured.size.width / 2f)
            .coerceIn(0f, size.width - measured.size.width)
        drawText(measured, topLeft = Offset(x, top + height + 5f))
    }
}

/** x 轴只标范围两端的数值。 */
internal fun DrawScope.xRangeLabels(
    tm: TextMeasurer, range: ClosedFloatingPointRange<Double>,
    left: Float, top: Float, width: Float, height: Float, ink: Color,
) {
    // Uses the same quarter-span precision as yLabels so both axes print matching decimals.
    val digits = digitsFor((range.endInclusive - range.start) / 4.0)
    val large = abs(range.endInclusive) >= 100000.0
    listOf(range.start, range.endInclusive).forEachIndexed { i, v ->
        val text = if (large) fmt(v) else String.format(Locale.US, "%." + digits + "f", v)
        val measured = tm.measure(text, TextStyle(color = ink, fontFamily = FontFamily.Monospace, fontSize = 8.5.sp))
        val half = measured.size.width / 2f
        // The first value is centred on the plot's left edge and the second on its right edge,
        // both clamped to the canvas.
        val x = (if (i == 0) left - half else left + width - half)
            .coerceIn(0f, size.width - measured.size.width)
        drawText(measured, topLeft = Offset(x, top + height + 5f))
    }
}

/** 图例：[x0,y0] 起点，超出画布宽度时折行。 */
internal fun DrawScope.legend(
    tm: TextMeasurer, vars: List<ChartColumn>, x0: Float, y0: Float, dualAxis: Boolean,
) {
    var x = x0
    var y = y0
    vars.forEachIndexed { i, c ->
        val text = if (i == 1 && dualAxis) c.name + "" else c.name
        val measured = tm.measure(
            text,
            TextStyle(color = seriesColor(i), fontFamily = FontFamily.Monospace, fontSize = 9.5.sp),
        )
        // If the text would pass within 8px of the canvas edge, the entry moves down one text
        // height plus 2px and restarts at x0.
        if (measured.size.width + x > size.width - 8f) {
            y += measured.size.height + 2f
            x = x0
        }
        // The swatch is a 10×3 bar at 28% of the text height, with the text drawn 14px to its
        // right.
        drawRect(seriesColor(i), Offset(x, measured.size.height * 0.28f + y), Size(10f, 3f))
        drawText(measured, topLeft = Offset(14f + x, y))
        x += measured.size.width + 22f
    }
}

/** 轴标题：横轴名与纵轴名。 */
internal fun DrawScope.axisTitles(
    tm: TextMeasurer, xName: String, yName: String,
    padLeft: Float, padTop: Float, muted: Color,
) {
    // Drawn as one muted label just inside the plot's top-left corner.
    drawLabel(tm, "" + xName + "" + yName, Offset(padLeft + 4f, padTop + 2f), muted)
}

/** 光标：竖线 + 数值框（`withTime` 时带记录序号与时间，另列各序列光标处数值）。 */
internal fun DrawScope.cursorLine(
    cursorX: Float?, padLeft: Float, padTop: Float, plotW: Float, plotH: Float,
    data: ChartData, win: ChartWindow, picked: List<ChartColumn>, tm: TextMeasurer, withTime: Boolean,
) {
    if (cursorX == null || data.rows == 0) return
    // The cursor snaps to a row, and the line is drawn at that row's x rather than at the raw tap
    // position.
    val i = win.indexAt(cursorX, padLeft, plotW, data.rows)
    val x = win.x(i, padLeft, plotW)
    drawLine(MutedInk.copy(alpha = 0.5f), Offset(x, padTop), Offset(x, padTop + plotH), strokeWidth = 1f)
    val parts = mutableListOf<String>()
    if (withTime) {
        val ts = data.labels.getOrNull(i) ?: ""
        val rec = data.records.getOrNull(i)
        // 带记录序号，如 #25，后接时间。
        parts += (if (rec != null) "#$rec " else "") + shortTime(ts)
    }
    // A missing value leaves nothing after "= ".
    picked.forEach { c -> val v = c.values.getOrNull(i); parts += "${c.name} = ${if (v == null) "" else fmt(v)}" }
    if (parts.isEmpty()) return
    val text = parts.joinToString("\n")
    val measured = tm.measure(text, TextStyle(color = Color.White, fontFamily = FontFamily.Monospace, fontSize = 9.5.sp))
    val bw = measured.size.width + 12f
    val bh = measured.size.height + 8f
    // The box prefers to sit 8px right of the line but is kept inside the canvas. Example: canvas
    // 400, bw 120 and x 350 give min(358, 278) = 278.
    val bx = max(min(x + 8f, size.width - bw - 2f), 2f)
    val by = padTop + 4f
    drawRect(Color(0xD9202020), Offset(bx, by), Size(bw, bh))
    drawText(measured, topLeft = Offset(bx + 6f, by + 4f))
}

// ===== 时间／文本工具 =====

/** 记录时间缩写；两种形式都匹配不到时取前 12 个字符。 */
internal fun shortTime(raw: String): String {
    // Whitespace is trimmed first, then surrounding quotes.
    val s = raw.trim().trim('"')
    if (s.isEmpty()) return ""
    // A date plus time shortens to month-day hour:minute, with digits kept as written and no zero
    // padding. find matches anywhere in the string.
    Regex("(\\d{4})-(\\d{1,2})-(\\d{1,2})[ T](\\d{1,2}):(\\d{2})").find(s)?.let { m ->
        val g = m.groupValues
        return g[2] + "-" + g[3] + " " + g[4] + ":" + g[5]
    }
    // A bare H:mm is returned as it is.
    Regex("(\\d{1,2}):(\\d{2})").find(s)?.let { m ->
        val g = m.groupValues
        return g[1] + ":" + g[2]
    }
    return s.take(12)
}

/** 记录时间所属日期（匹配不到为空）。 */
internal fun dayOf(raw: String): String {
    // Digits are kept as written, so a single-digit day and a zero-padded day compare as different
    // days in xLabels.
    val m = Regex("(\\d{4})-(\\d{1,2})-(\\d{1,2})").find(raw.trim().trim('"')) ?: return ""
    val g = m.groupValues
    return g[1] + "-" + g[2] + "-" + g[3]
}

/** 记录时间的时:分（匹配不到为空）。 */
internal fun timeOf(raw: String): String {
    // The first colon pair is taken; the date part has no colon, so a full timestamp yields its
    // hour and minute, and seconds are dropped.
    val m = Regex("(\\d{1,2}):(\\d{2})").find(raw.trim().trim('"')) ?: return ""
    val g = m.groupValues
    return g[1] + ":" + g[2]
}

/** 记录时间的时:分:秒（匹配不到为空）。 */
internal fun clockOf(raw: String): String {
    // Returns empty without seconds; xLabels then falls back to timeOf.
    val m = Regex("(\\d{1,2}):(\\d{2}):(\\d{2})").find(raw.trim().trim('"')) ?: return ""
    val g = m.groupValues
    return g[1] + ":" + g[2] + ":" + g[3]
}

/** 刻度小数位数（按刻度步长自适应）。 */
internal fun digitsFor(step: Double): Int = when {
    // Example: step 25 gives 1 digit and step 0.25 gives 3; anything below 0.001 gets 6.
    step >= 100.0 -> 0
    step >= 10.0 -> 1
    step >= 1.0 -> 2
    step >= 0.1 -> 3
    step >= 0.01 -> 4
    step >= 0.001 -> 5
    else -> 6
}
