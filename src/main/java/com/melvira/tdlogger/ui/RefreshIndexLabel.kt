/*
 * Row content for the index refresh control that shows "Fetching…" while indexLoading is true and
 * "Refresh list" otherwise.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.ui.theme.Teal

internal class RefreshIndexLabel(private val indexLoading: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Both captions share the teal color and labelSmall style, so only the text changes when
        // the flag flips.
        Text(
            if (indexLoading.value) "获取中…" else "刷新清单",
            color = Teal,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
