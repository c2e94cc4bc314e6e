package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Chip text for one model, using the labelMedium style.
 */
private class ModelLabel(private val m: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(m, style = MaterialTheme.typography.labelMedium)
    }
}
