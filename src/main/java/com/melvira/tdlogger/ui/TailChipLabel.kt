/*
 * Shows a chip's label text, tinted Teal when its value equals the current tail and otherwise in
 * the theme's onSurface color.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.ui.theme.Teal

@Composable
fun tailChipLabel(tail: Int, value: Int, text: String) {
    Text(
        text, style = MaterialTheme.typography.labelMedium,
        color = if (tail == value) Teal else MaterialTheme.colorScheme.onSurface
    )
}
