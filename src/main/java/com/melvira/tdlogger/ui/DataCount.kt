package com.melvira.tdlogger.ui

import kotlin.ranges.coerceAtLeast

/**
 * 数据查看的「读取范围」口径（表格/实时曲线共用）：最新一条为值 0、最近 N 条为 N。
 */
object DataCount {
    /**
     * Layout and quantity are separate values. LATEST ignores quantity, so perRead(LATEST, 50)
     * reads 1, and ROWS with quantity 0 still reads 1.
     */
    const val LAYOUT_LATEST = 0
    const val LAYOUT_ROWS = 1
    const val MODE_TABLE = 0
    const val MODE_REALTIME = 1
    const val DEFAULT_TABLE_ROWS = 10

    /** 将「读取范围」折算为单次读取条数：最新一条读 1，最近 N 条读 N（至少 1）。 */
    fun perRead(layout: Int, quantity: Int): Int =
        if (layout == LAYOUT_LATEST) 1 else quantity.coerceAtLeast(1)

    /** 统一的数量选项（0=最新一条，其余=最近 N 条）。 */
    fun options(): List<Int> = listOf(0, 10, 50, 100)

    /** 数量选项的展示标签（0 → 「最新一条」，否则「最近 N 条」） */
    fun label(layout: Int, quantity: Int): String =
        if (layout == LAYOUT_LATEST) "最新一条" else "最近 $quantity 条"

    /**
     * 数量选项是否为当前「读取范围」已选中：0 对应「最新一条」，
     * N>0 须为「最近 N 条」且与 [quantity] 相等。
     */
    fun picked(layout: Int, quantity: Int, n: Int): Boolean =
        if (n == 0) layout == LAYOUT_LATEST else layout == LAYOUT_ROWS && quantity == n
}
