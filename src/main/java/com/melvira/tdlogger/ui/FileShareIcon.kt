/*
 * Builds a composable slot that draws a 17 dp share icon tinted MutedInk.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.ui.theme.MutedInk
import java.io.File

internal fun FileShareIcon(file: File): @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "分享 " + file.name,
            modifier = Modifier.size(17.dp),
            tint = MutedInk,
        )
}
