package com.melvira.tdlogger.ui

/** 数据视图：0 = 列表，1 = 趋势图。 */
object PublicView {
    /**
     * Plain Int codes rather than an enum, so any Int type-checks as a view.
     */
    const val LIST = 0
    const val TREND = 1
}
