/*
 * Builds the button content for choosing an external folder. It shows "更换" (change) when a folder
 * is already set and "选择" (select) otherwise.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun ExternalButtonLabel(external: String): @Composable RowScope.() -> Unit = {
        val label = if (external.isNotBlank()) "更换" else "选择"
        Text(label, style = MaterialTheme.typography.labelSmall)
}
