/*
 * Shows, in the small body style, the label text that trendWindowLabel returns for the given
 * minutes.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TrendWindowLabelContent(private val minutes: Int) {
    @Composable
    fun Content() {
        Text(
            trendWindowLabel(minutes),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
