/*
 * Returns a row-content lambda holding one small label for the delete action. The label is
 * coloured by whether the button is enabled.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk

/**
 * This is a plain function, not a composable; only the returned lambda reads the theme, when it is
 * composed.
 */
internal fun DeleteButtonContent(
    enabled: Boolean
): @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = if (enabled) Danger else MutedInk,
            style = MaterialTheme.typography.labelSmall
        )
}
