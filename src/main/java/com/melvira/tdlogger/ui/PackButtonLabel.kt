/*
 * Button label that shows in-progress text while the shared packing flag is true and the idle
 * prompt otherwise.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "打包诊断信息并分享" 按钮的内容。 */
internal class PackButtonLabel(
    private val packing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading packing.value here makes the label recompose whenever the flag changes.
        Text(
            if (packing.value) {
                "正在打包…"
            } else {
                "打包诊断信息并分享"
            },
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
