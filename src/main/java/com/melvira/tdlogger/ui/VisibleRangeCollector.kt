/*
 * Clears the follow-paused and head-anchored flags once the last visible index reaches the last
 * logical index.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// 收集可见范围：最后一条已经可见时，恢复自动跟读并取消头部锚定。
internal class VisibleRangeCollector(
    private val followPaused: MutableState<Boolean>,
    private val anchoredAtHead: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisibleIndex, lastLogicalIndex) = value
        // 没有内容，或最后一条尚未可见
        if (lastLogicalIndex < 0 || lastVisibleIndex < lastLogicalIndex) return

        // For example, (10, 10) or (12, 10) clears both flags, while (9, 10) or (5, -1) changes
        // nothing.
        followPaused.value = false
        anchoredAtHead.value = false
    }
}
