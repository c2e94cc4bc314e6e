/*
 * Builds the row content for a button that creates a new program, with the model name placed
 * inside the template label.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun ModelButtonLabel(
    model: String,
): @Composable RowScope.() -> Unit = {
        Text(
            text = "新建（${model} 模板）",
            style = MaterialTheme.typography.labelLarge
        )
}
