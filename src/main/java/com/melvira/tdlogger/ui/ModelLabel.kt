/*
 * Returns a composable that shows one fixed model string in the labelMedium style.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun ModelLabel(model: String): @Composable () -> Unit = {
        Text(model, style = MaterialTheme.typography.labelMedium)
}
