/*
 * Draws a teal check mark only when the trend window stored in memory equals this entry's minutes,
 * which marks the selected option.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.ui.theme.Teal

internal class TrendWindowCheckmark(
    private val memory: DataTabMemory,
    private val minutes: Int,
) {
    @Composable
    fun Content() {
        // When the values differ, nothing is emitted.
        if (memory.trendWindowMin.intValue == minutes) {
            Text(
                "✓",
                color = Teal,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
