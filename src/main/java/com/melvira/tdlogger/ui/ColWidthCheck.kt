/*
 * Builds a composable slot that shows a teal check mark only when the option equals the current
 * mode, and otherwise draws nothing.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.ui.theme.Teal

internal fun ColWidthCheck(option: Int, mode: Int): @Composable () -> Unit = {
        if (option == mode) {
            Text(text = "✓", color = Teal, style = MaterialTheme.typography.bodySmall)
        }
}
