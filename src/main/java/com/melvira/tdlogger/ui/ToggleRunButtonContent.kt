/*
 * Returns a row-content lambda for the run toggle. The label text depends on whether the file is
 * running, and the colour depends on both the enabled flag and the running flag.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Teal

/**
 * Teal appears only when the button is enabled and the file is stopped. For example, running=true
 * with enabled=true still gives MutedInk.
 */
internal fun ToggleRunButtonContent(
    file: CollectorClient.FileInfo,
    enabled: Boolean
): @Composable RowScope.() -> Unit = {
        val label = if (file.running) "暂停" else "设为运行"

        Text(
            text = label,
            color = if (enabled && !file.running) Teal else MutedInk,
            style = MaterialTheme.typography.labelSmall
        )
}
