/*
 * Exposes the collector-restart countdown to Compose and draws a warning banner while it runs.
 * rememberRestartWait subscribes to the container's restart flow, so callers recompose whenever
 * the count changes. It hands the plain Int to RestartBanner, which renders nothing at zero or
 * below.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.ui.theme.Warn

/** 采集器重启后的剩余等待计数。 */
@Composable
fun rememberRestartWait(container: AppContainer): Int {
    // collectAsState ties the subscription to this composition and starts from the flow's current
    // value.
    val remaining by container.restart.remaining.collectAsState()
    return remaining
}

/** 等待横幅：remaining 大于 0 时显示剩余计数与可选提示。 */
@Composable
fun RestartBanner(remaining: Int, modifier: Modifier = Modifier, hint: String? = null) {
    // Negative counts are treated like zero, so the banner disappears rather than showing a
    // negative number.
    if (remaining <= 0) return
    Row(
        modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(Warn.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).background(Warn, CircleShape))
        Spacer(Modifier.width(8.dp))
        // With hint "x" and remaining 3, the text ends in （3） · x; without a hint nothing follows
        // the count.
        val tail = if (hint != null) " · $hint" else ""
        Text("等待采集器启动（$remaining）$tail", color = Warn, style = MaterialTheme.typography.labelSmall)
    }
}
