/*
 * Renders the log part of a settings screen from state the caller hands in: a fixed-height log
 * view, export and clear buttons, and a button that builds a diagnostic archive. The class keeps
 * no state of its own. Every flag lives in the MutableState and State objects passed to the
 * constructor, so the caller owns them and sees the same values this code reads. Each button gets
 * an action object built from those holders.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.log.LogRecord
import com.melvira.tdlogger.data.Station
import com.melvira.tdlogger.ui.theme.MutedInk
import kotlinx.coroutines.CoroutineScope

// 设置页里的一段：运行日志、复制/清空按钮和诊断压缩包。
internal class LogSectionContent(
    private val visible: List<LogRecord>,
    private val errorsOnly: MutableState<Boolean>,
    private val context: Context,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
    private val confirmClearLog: MutableState<Boolean>,
    private val packing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val stationList: State<List<Station>>,
) {
    /**
     * The ColumnScope receiver means this can only be called inside a Column. Items are emitted in
     * order: log box, button row, hint, pack button, hint.
     */
    @Composable
    fun ColumnScope.Content() {
        // The height is fixed at 210dp, so a long log scrolls inside the box rather than
        // stretching the page.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f), RoundedCornerShape(8.dp))
                .padding(8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // With an empty list, the message depends on the filter. When errorsOnly is on, an
            // empty list only means no error records, not an empty log.
            if (visible.isEmpty()) {
                Text(
                    text = if (errorsOnly.value) "没有错误记录。" else "还没有日志。连一台采集器、下一次数据，这里就会有记录。",
                    color = MutedInk,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                // 全部日志拼成一段等宽文本，在固定高度的框里纵向滚动。
                val text = visible.joinToString("\n", transform = FormatLogRecord)

                // The scroll state is remembered inside the non-empty branch. If the list empties,
                // it leaves composition, and the next log starts scrolled to the top.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = text,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontFamily = FontFamily.Monospace,
                            fontSize = 9.5.sp,
                            lineHeight = 13.sp,
                        ),
                    )
                }
            }
        }

        // A fixed gap separates the log box from the buttons below it.
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The action is rebuilt on every recomposition. It therefore receives the current
            // visible list and filter flag, not the ones from the first composition.
            OutlinedButton(
                onClick = CopyLogAction(context, visible, errorsOnly, notice, noticeOk),
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
            ) { Text("导出日志") }

            // remember has no key here, so the action built from the first confirmClearLog holder
            // is kept for as long as this call stays in composition.
            OutlinedButton(
                onClick = remember { ConfirmClearLogAction(confirmClearLog) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
            ) { Text("清空") }
        }

        // A static hint sits under the button row and is shown whether or not the log is empty.
        Text(
            text = "日志里不会记密码；复制出来可以发给技术支持。闪退（应用被系统强制关闭）也会留在这里：下次启动后打开这一页，第一条就是上次闪退的栈和它前面几步的日志。",
            modifier = Modifier.padding(top = 6.dp),
            color = MutedInk,
            style = MaterialTheme.typography.labelSmall,
        )

        Spacer(Modifier.height(10.dp))
        // While packing.value is true the button is disabled, so it cannot be clicked again until
        // the caller's flag returns to false.
        OutlinedButton(
            onClick = PackAndShareAction(scope, packing, context, container, stationList, notice, noticeOk),
            modifier = Modifier.fillMaxWidth(),
            enabled = !packing.value,
            shape = RoundedCornerShape(8.dp),
        ) { PackButtonLabel(packing)(this) }

        // A static hint describes the archive and is always shown under the pack button.
        Text(
            text = "版本、机型、链路、运行日志、闪退记录与最近收发打成一份压缩包，让反馈问题的人不用逐项抄。不含密码，云端通道的地址也不写进去。",
            modifier = Modifier.padding(top = 6.dp),
            color = MutedInk,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
