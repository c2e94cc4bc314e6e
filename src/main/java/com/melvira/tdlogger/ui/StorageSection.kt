/*
 * Shows a muted footnote under the list about internal storage, with the absolute path of the CSV
 * download folder resolved from DownloadPaths.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.core.download.DownloadPaths
import com.melvira.tdlogger.ui.theme.MutedInk

/** Footnote on where the app keeps its data and where downloaded CSV files go. */
@Composable
internal fun LazyItemScope.StorageSection(context: Context) {
    // The path is read each time this composes, so the text follows whatever folder DownloadPaths
    // returns for this context.
    Text(
        "站点目录、设备配置与下载进度保存在软件内部，卸载软件时会一并删除。" +
            "下载的 CSV 在「${DownloadPaths.folder(context).absolutePath}」下。",
        style = MaterialTheme.typography.labelSmall,
        color = MutedInk,
        modifier = Modifier.padding(horizontal = 2.dp, vertical = 4.dp),
    )
}
