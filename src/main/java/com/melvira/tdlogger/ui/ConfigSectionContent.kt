/*
 * Lays out the configuration export and import controls inside a column: two equal-width buttons
 * side by side, then a muted compatibility hint and a warning in the danger colour. Neither button
 * runs its logic inline. Each click handler is a callable object built from the passed-in
 * dependencies. Export reports its outcome through the shared notice states, while import only
 * starts the file picker, whose result goes to the callback the launcher was registered with.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk

/** 配置导入/导出按钮与提示。 */
@Composable
internal fun ColumnScope.ConfigSectionContent(
    container: AppContainer,
    context: Context,
    notice: MutableState<String>,
    noticeOk: MutableState<Boolean>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    // Both buttons take weight 1f, so they split the row width equally after the 8 dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = ExportConfigAction(container, context, notice, noticeOk),
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
        ) { Text("导出配置") }
        // Clicking only launches the picker here, and the chosen Uri is not handled in this
        // composable.
        OutlinedButton(
            onClick = ImportConfigAction(importPicker),
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
        ) { Text("导入配置") }
    }
    Text(
        "与 PC 端软件的「导出软件配置」JSON 互通，两端均可导入。",
        style = MaterialTheme.typography.labelSmall,
        color = MutedInk,
        modifier = Modifier.padding(top = 6.dp),
    )
    // This spacer is the only gap between the hint and the warning, since the warning has no top
    // padding.
    Spacer(Modifier.height(6.dp))
    Text(
        "⚠ 文件包含 MQTT 密码与通讯密码，等同凭据，请勿在群组或公共网盘中分享。",
        style = MaterialTheme.typography.labelSmall,
        color = Danger,
    )
}
