/*
 * Builds the toggle button content for the status card. It shows 收起 ("collapse") while expanded
 * and 展开 ("expand") while collapsed, so the label names the action a click will perform.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.ui.theme.Teal

internal fun StatusToggleLabel(
    statusExpandedState: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
        Text(
            if (statusExpandedState.value) "收起" else "展开",
            color = Teal,
            style = MaterialTheme.typography.labelSmall,
        )
}
