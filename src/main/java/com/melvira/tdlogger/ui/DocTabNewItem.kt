/*
 * Supplies the trailing tab that creates a new document for the same lazy tab list: a rounded,
 * tappable surface holding a plus icon whose tap calls `onNew`.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melvira.tdlogger.ui.theme.MutedInk

/**
 * Unlike `DocTabItem`, the result takes `LazyItemScope` as a plain parameter and receives no
 * index, so it renders one fixed item.
 */
internal fun DocTabNewItem(
    onNew: () -> Unit,
): @Composable (LazyItemScope) -> Unit = { scope ->
        Surface(
            modifier = Modifier.clickable { onNew() },
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        ) {
            // Padding is applied before size, so the 14dp icon sits inside a 6dp margin on every
            // side, giving a 26dp square tap target (6 + 14 + 6).
            Icon(
                Icons.Default.Add,
                contentDescription = "新建文档",
                modifier = Modifier.padding(6.dp).size(14.dp),
                tint = MutedInk,
            )
        }
}
