/*
 * Scrolls a lazy list to its target row, then scrolls on to the bottom if asked.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// 先滚到目标行（负数按 0 处理），需要贴底时再额外向下滚一大段，确保停在最底部。
internal suspend fun LazyListState.scrollToTailEffect(
    scrollTo: MutableIntState,
    pinTail: MutableState<Boolean>,
) {
    scrollToItem(scrollTo.intValue.coerceAtLeast(0))
    // A large scrollBy stops at the list's end, which shows the last item's bottom edge.
    if (pinTail.value) {
        // 100000f 作为“推到底部”的滚动距离
        scrollBy(100000f)
    }
}
