/*
 * Returns a row-content lambda holding one small label for the view action. The label is teal when
 * enabled and muted ink otherwise.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Teal

/**
 * The text's colour is the only thing that shows the enabled state.
 */
internal fun ViewButtonContent(
    enabled: Boolean
): @Composable RowScope.() -> Unit = {
        Text(
            text = "查看",
            color = if (enabled) Teal else MutedInk,
            style = MaterialTheme.typography.labelSmall
        )
}
