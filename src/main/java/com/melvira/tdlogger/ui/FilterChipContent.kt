/*
 * Composable chip bound to a shared errors-only flag, so composables reading that flag recompose
 * after clicks, which are delegated to toggleErrorsOnly.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text

/**
 * 错误筛选芯片：选中状态取自 [errorsOnly]，点击时切换它。
 */
@Composable
internal fun FilterChipContent(errorsOnly: MutableState<Boolean>) {
    FilterChip(selected = errorsOnly.value, onClick = { toggleErrorsOnly(errorsOnly) }, label = { Text("只看错误") })
}
