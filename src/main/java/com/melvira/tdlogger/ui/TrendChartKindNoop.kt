/*
 * Chart-kind change callback that ignores every selection and returns Unit.
 */
package com.melvira.tdlogger.ui

/** 图形类型变更回调：此处不做处理。 */
internal object TrendChartKindNoop : (ChartKind) -> Unit {
    override fun invoke(it: ChartKind) = Unit
}
