/*
 * Places the status card inside a lazy list item. The same two state holders feed the header
 * subtitle, the trailing toggle button and the list body.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.StatusSection(
    statusMapState: MutableState<Map<String, String>>,
    statusExpandedState: MutableState<Boolean>,
) {
    // The subtitle reads 尚未读取 ("not yet read") when the map is empty, otherwise the entry count,
    // e.g. "8 项" for eight entries. StatusButton's result is invoked inside trailing so that it
    // composes there.
    SectionCard(
        title = "全部状态",
        subtitle =
            if (statusMapState.value.isEmpty()) "尚未读取"
            else "${statusMapState.value.size} 项 · 来自设备状态",
        trailing = {
            StatusButton(
                statusExpandedState = statusExpandedState,
                statusMapState = statusMapState,
            )()
        },
        content =
            StatusList(
                statusMapState = statusMapState,
                statusExpandedState = statusExpandedState,
            ),
    )
}
