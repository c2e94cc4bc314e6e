package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// 返回（最后一个可见项下标，最后一条逻辑下标）；没有可见项时前者为 -1。
// 存在未完成的尾行时，逻辑条数比 lines 多一条。
internal fun visibleRangeProbe(
    listState: LazyListState,
    lines: SnapshotStateList<SerialLine>,
    tailLine: MutableState<SerialLine?>,
): () -> Pair<Int, Int> = {
    val visibleItemsInfo = listState.layoutInfo.visibleItemsInfo
    val last = if (tailLine.value != null) lines.size else lines.lastIndex
    (visibleItemsInfo.lastOrNull()?.index ?: -1) to last
}
