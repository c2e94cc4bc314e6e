package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class DataTabLabelText(
    private val label: String,
) : @Composable () -> Unit {
    /**
     * Draws the label in the small body text style.
     */
    @Composable
    override fun invoke() {
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}
