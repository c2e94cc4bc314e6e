/*
 * Row content for the file button that shows "Reading…" while reading is true and "Choose firmware
 * file…" otherwise.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReadingLabel(
    private val reading: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (reading.value) "读取中…" else "选择固件文件…")
    }
}
