/*
 * Lists the chart rendering modes, each carrying a Chinese display label and a usage hint.
 */
package com.melvira.tdlogger.ui

/** 图表渲染形态，附显示名与说明。 */
enum class ChartKind(val label: String, val tip: String) {
    LINE("折线", "连续变化的量：温度、电压、辐射"),
    STEP("阶梯", "累计量与状态量：值保持到下一条记录"),
    SCATTER("散点", "两个变量的关系，可叠趋势线"),
    HISTOGRAM("分布", "单变量直方图，看数据集中在哪"),
    AVAILABILITY("可用性", "每个变量一条色带，空白处是缺数")
}
