/*
 * Builds a composable slot that draws colModeLabel's text for the given option in small body type.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun ColWidthLabel(option: Int): @Composable () -> Unit = {
        Text(text = colModeLabel(option), style = MaterialTheme.typography.bodySmall)
}
