/*
 * Builds the 4G section card from the mobileMap state. The subtitle and body depend on the map's
 * size and entries, and the trailing slot goes to MobileRow along with the expand flag and shared
 * states. Two buttons below the list run ForceOpen4GAction and RestoreAuto4GAction. mobileExpanded
 * decides whether every entry or only the first six is listed, and busy disables both buttons.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.ui.theme.MutedInk

import kotlinx.coroutines.CoroutineScope

// MobileSectionContent 4G 通讯板块：显示 4G 状态键值，并提供「强制打开」「跟随程序」两个按钮。
internal class MobileSectionContent(
    private val mobileMap: MutableState<Map<String, String>>,
    private val mobileExpanded: MutableState<Boolean>,
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val ownBusy: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(
    ) {
        // For example, a map with 3 entries gives the subtitle "3 项 · 来自 4G 状态", and an empty map
        // gives "尚未读取".
        SectionCard(
            title = "4G 通讯",
            subtitle = if (mobileMap.value.isEmpty()) "尚未读取" else "${mobileMap.value.size} 项 · 来自 4G 状态",
            trailing = { MobileRow(mobileExpanded, busy, mobileMap, scope, container, message, messageOk, ownBusy) },
            content = {
                if (mobileMap.value.isEmpty()) {
                    Text(
                        "本机未安装 4G 模块时无法读取内容。",
                        color = MutedInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // 未展开时只显示前 6 项。
                    val entries = if (mobileExpanded.value) mobileMap.value.entries.toList() else mobileMap.value.entries.take(6)
                    // Dividers go only between rows, so 10 entries collapsed show 6 rows and 5
                    // dividers.
                    entries.forEachIndexed { idx, (k, v) ->
                        if (idx > 0) ThinDivider()
                        // Keys are shortened by shortMobileKey for display, while values are shown
                        // unchanged.
                        KeyValueRow(k.shortMobileKey(), v)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each button gets its own action object built from the same container, busy
                    // flag, scope and shared message and busy states, and both are enabled only
                    // when busy is false.
                    CompactButton("强制打开", !busy, ForceOpen4GAction(container, busy, scope, message, messageOk, ownBusy))
                    CompactButton("跟随程序", !busy, RestoreAuto4GAction(container, busy, scope, message, messageOk, ownBusy))
                }
            },
        )

    }
}
