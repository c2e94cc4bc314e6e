/*
 * Builds the body of the download-location card as a composable ColumnScope lambda whose controls
 * depend on saveEnabled and saveTarget. The folder-picker button is always shown, while the reset
 * button, the copy-existing button and its hint appear only when saveEnabled is true. Each
 * button's onClick is a callable action object, and each of them gets the shared notice and
 * noticeOk states to report its outcome. The path text at the bottom always shows the internal
 * folder from DownloadPaths and adds the external target when one is enabled. Reading the
 * MutableState values inside the lambda makes Compose redraw the card when they change.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvira.tdlogger.core.download.DownloadPaths
import com.melvira.tdlogger.ui.theme.MutedInk
import kotlinx.coroutines.CoroutineScope

// ── 下载保存位置 ──────────────────────────────
internal fun DownloadSaveCardContent(context: Context, folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>, notice: MutableState<String>, noticeOk: MutableState<Boolean>, saveEnabled: MutableState<Boolean>, saveTarget: MutableState<String>, scope: CoroutineScope, folderRev: MutableState<Int>): @Composable ColumnScope.() -> Unit = {
            Text(text = "下载的 CSV 始终先写入软件内部目录，增量下载、去重与进度记录均依赖该目录。选定文件夹后，每次下载结束会再复制一份至该位置，同名文件将被覆盖。", color = MutedInk, style = MaterialTheme.typography.labelSmall, modifier = Modifier)
            Spacer(modifier = Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier) {
                // This button is shown whether or not an external folder is set. ExternalButtonLabel
                // picks its label from the chosen folder (blank when none is chosen).
                Button(
					onClick = FolderPickerAction(this, folderPicker, notice, noticeOk),
					modifier = Modifier.weight(1f),
					shape = RoundedCornerShape(8.dp),
					content = ExternalButtonLabel(if (saveEnabled.value) saveTarget.value else "")
				)
                // Both buttons use weight(1f), so they split the row evenly when this one is
                // shown; otherwise the picker button alone fills the row.
                if (saveEnabled.value) {
                    // ResetFolder takes noticeOk before notice, unlike the other actions in this
                    // card, so keep that order when changing the call.
                    OutlinedButton(
						onClick = ResetFolder(context, folderRev, noticeOk, notice),
						modifier = Modifier.weight(1f),
						shape = RoundedCornerShape(8.dp),
						content = { Text("改回内部") }
					)
                }
            }
            if (saveEnabled.value) {
                Spacer(modifier = Modifier.height(8.dp))
                // SaveCopyAction is the only action here that is given the CoroutineScope.
                OutlinedButton(
					onClick = SaveCopyAction(scope, context, notice, noticeOk),
					modifier = Modifier.fillMaxWidth(),
					shape = RoundedCornerShape(8.dp),
					content = { Text("把已下载的文件复制过去") }
				)
                // This hint is drawn only together with the copy button above, with a small top
                // gap so it reads as that button's caption.
                Text(text = "此前下载的文件不会自动复制，可点击此处补一次，同名文件将被覆盖。", color = MutedInk, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp))
            }
            Text(
				text = if (saveEnabled.value) {
					"外部位置：${saveTarget.value}\n内部目录（始终保留）：${DownloadPaths.folder(context).absolutePath}"
				} else {
					"内部目录：${DownloadPaths.folder(context).absolutePath}\n如需通过文件管理器直接查看 CSV，请选择外部文件夹。"
				},
				color = MutedInk,
				style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontFamily = FontFamily.Monospace),
				modifier = Modifier.padding(top = 8.dp)
			)
}
