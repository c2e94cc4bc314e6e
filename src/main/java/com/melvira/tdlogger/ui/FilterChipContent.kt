package com.melvira.tdlogger.ui

import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 错误筛选芯片：选中状态取自 [errorsOnly]，点击时切换它。
 */
@Composable
private fun FilterChipContent(errorsOnly: MutableState<Boolean>) {
    // The remembered lambda reads errorsOnly.value at click time, so each click flips the current
    // value.
    FilterChip(selected = errorsOnly.value, onClick = remember { { errorsOnly.value = !errorsOnly.value } }, label = {})
}
