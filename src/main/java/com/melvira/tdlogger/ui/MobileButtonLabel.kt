/*
 * Builds the content of the mobile-load button. It shows a small teal label reading 读取 ("read")
 * while the mobile map is empty and 重新读取 ("read again") once the map holds entries.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.ui.theme.Teal

/**
 * The map is read inside the returned lambda, not when the lambda is built, so Compose recomposes
 * the label when mobileMapState changes.
 */
internal fun MobileButtonLabel(
    mobileMapState: MutableState<Map<String, String>>,
): @Composable RowScope.() -> Unit = {
        Text(
            if (mobileMapState.value.isEmpty()) "读取" else "重新读取",
            color = Teal,
            style = MaterialTheme.typography.labelSmall,
        )
}
