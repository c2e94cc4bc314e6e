package com.melvira.tdlogger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.core.CollectorClient

/** 输入框标签：只有真有单位才拼「（单位）」，无单位不残留空括号。 */
internal fun SetValueUnitLabel(item: CollectorClient.PublicVar): @Composable () -> Unit = {
        val u = realUnit(item.unit)
        // A unit that is blank after realUnit, spaces included, shows plain 数值 with no brackets.
        Text(if (u.isBlank()) "数值" else "数值（$u）")
}
