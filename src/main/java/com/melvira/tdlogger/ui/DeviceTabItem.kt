/*
 * Renders a read-only device summary card as a lazy list item, using values the caller passes in.
 * The collector status and storage are read through MutableState, so the card recomposes when
 * either changes. The title falls back to a default label, and the subtitle joins whichever of
 * station and firmware are non-blank. Until the status map has entries, only a hint to refresh
 * appears; after that, rows are listed.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.ui.theme.MutedInk
import java.util.Locale

/** 设备页：从采集器状态读出的只读设备概览。 */
@Composable
internal fun LazyItemScope.DeviceTabItem(
    model: String,
    station: String,
    firmware: String,
    imei: String,
    program: String,
    publicCount: String,
    statusMap: MutableState<Map<String, String>>,
    storage: MutableState<CollectorClient.MemoryInfo?>,
) {
    // Subtitle example: station "A" with blank firmware gives "站点 A"; if both are blank the joined
    // string is empty, so "尚未读取" is shown.
    SectionCard(
        title = model.ifBlank { "设备概览" },
        subtitle = listOfNotNull(
            station.takeIf { it.isNotBlank() }?.let { "站点 $it" },
            firmware.takeIf { it.isNotBlank() }?.let { "固件 $it" },
        ).joinToString(" · ").ifBlank { "尚未读取" },
    ) {
        // An empty status map means nothing has been read yet, so every other argument is ignored.
        if (statusMap.value.isEmpty()) {
            Text(
                "点上方「刷新状态」读取采集器当前状态。",
                style = MaterialTheme.typography.bodySmall,
                color = MutedInk,
            )
        } else {
            KeyValueRow("IMEI", imei.ifBlank { "—" })
            ThinDivider()
            KeyValueRow("当前程序", program.ifBlank { "—" })
            // Copying the state into a local val lets the null check smart-cast it.
            val mem = storage.value
            if (mem != null) {
                ThinDivider()
                // Locale.US keeps a dot as the decimal separator, e.g. 42.36 shows as "42.4%".
                KeyValueRow("存储", "${formatSize(mem.baseBytes)} · 可用 ${"%.1f%%".format(Locale.US, mem.freePercent)}")
                ThinDivider()
                KeyValueRow("已用 / 可用", "${formatSize(mem.usedBytes)} / ${formatSize(mem.freeBytes)}")
            }
            if (publicCount.isNotBlank()) {
                ThinDivider()
                KeyValueRow("Public 变量", "$publicCount 个")
            }
        }
    }
}
