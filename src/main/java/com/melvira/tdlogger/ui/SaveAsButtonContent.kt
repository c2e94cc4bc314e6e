/*
 * Returns a row-content lambda holding one small label for the save-as action. The label is teal
 * when enabled and muted ink otherwise.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Teal

/**
 * The caller passes the same enabled flag it gives the surrounding control, so the colour matches
 * the control's state.
 */
internal fun SaveAsButtonContent(
    enabled: Boolean
): @Composable RowScope.() -> Unit = {
        Text(
            text = "另存",
            color = if (enabled) Teal else MutedInk,
            style = MaterialTheme.typography.labelSmall
        )
}
