package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// ─── 连接按钮 ─────────────────────────────────────────────────────────────────
/** connecting 时展示「正在连接…」文案，否则「连接」。 */
internal fun ConnectingLabel(connecting: Boolean): @Composable RowScope.() -> Unit = {
        // The text is fixed when constructed, so a change in connecting needs a new instance.
        Text(if (connecting) "正在连接…" else "连接")
}
