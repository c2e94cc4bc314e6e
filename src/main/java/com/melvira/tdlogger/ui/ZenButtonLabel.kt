/*
 * Draws the zen toggle's label in Teal using the labelSmall style. It shows the exit text while
 * zen is true and the zen-mode text otherwise.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.ui.theme.Teal

// 禅模式切换按钮的标签
internal class ZenButtonLabel(private val zen: MutableState<Boolean>,) {
    @Composable
    fun RowScope.Label() {
        Text(
            if (zen.value) "退出" else "禅模式", color = Teal,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
