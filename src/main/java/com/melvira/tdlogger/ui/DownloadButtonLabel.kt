/*
 * Mirrors the check-button label for downloads: while downloading is true it shows a 15 dp
 * onPrimary spinner, an 8 dp gap and a busy text, otherwise the download-and-install text.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.DownloadButtonLabel(downloading: MutableState<Boolean>) {
    // Reading downloading.value lets the flag set by downloadAndInstallUpdate switch this label
    // back and forth.
    if (downloading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(15.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
        Text("正在下载…")
    } else {
        Text("下载并安装")
    }
}
