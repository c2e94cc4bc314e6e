/*
 * Builds a composable slot that shows a teal check mark in small body text when picked is true,
 * and nothing otherwise.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.ui.theme.Teal

internal fun DataTabCheckMark(
    picked: Boolean,
): @Composable () -> Unit = {
        if (picked) Text("\u2713", color = Teal, style = MaterialTheme.typography.bodySmall)
}
