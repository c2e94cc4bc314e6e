/*
 * Wraps a label in a composable slot that renders it as small body text.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun DataTabLabelText(
    label: String,
): @Composable () -> Unit = {
        Text(label, style = MaterialTheme.typography.bodySmall)
}
