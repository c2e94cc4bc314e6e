/*
 * Shows the write-to-collector label and adds the remaining count only when that count is
 * positive.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.ui.theme.MutedInk

@Composable
fun RowScope.ImportRemainingLabel(remaining: Int) {
    Text(
        text =
            if (remaining > 0) {
                "写入采集器（$remaining）"
            } else {
                "写入采集器"
            },
        color =
            if (remaining == 0) {
                // The primary colour is used only at exactly zero, so a negative count shows the
                // plain text in the muted colour.
                MaterialTheme.colorScheme.primary
            } else {
                MutedInk
            },
    )
}
