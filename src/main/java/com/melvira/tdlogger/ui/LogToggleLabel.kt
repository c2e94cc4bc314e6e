/*
 * Draws the log-to-file toggle's caption inside a row, switching text and colour on the logging
 * flag: the stop caption in Danger while logging, otherwise Teal.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.Teal

/** The log-to-file button's caption: it names the action you would take. */
@Composable
internal fun RowScope.LogToggleLabel(logging: Boolean) {
    Text(
        text = if (logging) "停止存文件" else "存文件",
        color = if (logging) Danger else Teal,
        style = MaterialTheme.typography.labelSmall,
    )
}
