/*
 * Shows the connection session's send/receive log as a scrolling list and, on USB or debug TCP
 * links, adds a command box that sends text to the device. The log and the connection state are
 * read from session StateFlows; the list redraws and scrolls to the end whenever the number of
 * entries changes. The text field, the Send key and the Send button all go through doSend, which
 * checks the input, updates the history and then starts session.sendCommand in the composition's
 * coroutine scope. A single err message is shared by send checks and log export, and any edit to
 * the command clears it. LogRow draws one entry for both link modes.
 */
package com.melvira.tdlogger.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.LogDir
import com.melvira.tdlogger.core.LogEntry
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.TxBlue
import kotlinx.coroutines.launch

/**
 * 终端：收发日志列表与命令发送区。调试通道（USB / TCP）可直接手动发送命令；
 * 其他通道仅显示收发日志。
 *
 * @param kind 当前连接的通道类型：决定是否显示命令输入区。
 */
@Composable
fun TerminalTab(
    container: AppContainer,
    modifier: Modifier = Modifier,
    kind: LinkKind? = null,
) {
    val session = container.session
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val log by session.log.collectAsState()
    // Although it is named connected, this holds the full TransportState; doSend only lets a
    // command through when it equals CONNECTED.
    val connected by session.state.collectAsState()
    // 仅调试通道可发送自定义命令
    val canTx = kind == LinkKind.USB || kind == LinkKind.DEBUG_TCP

    // 命令输入框：仅调试通道的 TX 区使用
    var cmd by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    // The field text and the HEX toggle are kept across configuration changes through
    // rememberSaveable. err, history and historyIdx use plain remember, so they reset when the
    // activity is recreated.
    var showHex by rememberSaveable { mutableStateOf(false) }
    // 发送校验与导出结果提示；输入内容变化时清空
    var err by remember { mutableStateOf<String?>(null) }
    // 命令历史：最近发送的命令在前，按钮循环取出
    var history by remember { mutableStateOf<List<String>>(emptyList()) }
    // A value of -1 means no history entry is chosen, so the first press of the history button
    // loads index 0, the newest command.
    var historyIdx by remember { mutableStateOf(-1) }

    // 导出日志：系统「另存为」文档选择器，写入所选文件。
    val exportLog = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // These markers match the arrows that LogRow draws, so exported files and the screen use
        // the same direction symbols.
        val dir = mapOf(LogDir.TX to "→", LogDir.RX to "←", LogDir.INFO to "·", LogDir.ERROR to "!")
        val text = buildString {
            appendLine("# TDLogger 终端收发日志（${log.size} 条）")
            for (e in log) {
                append(e.time).append(' ').append(dir[e.dir])
                // The export writes hex only for binary entries and ignores the on-screen HEX
                // toggle.
                append(' ').append(if (e.binary) e.hex else e.text)
                appendLine()
            }
        }
        runCatching {
            // The "wt" mode truncates the chosen file, so exporting again over a longer file
            // leaves no old bytes at its end.
            context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            err = "日志已导出"
        }.onFailure { err = "导出失败：${errorText(it)}" }
    }

    // 日志条数变化时自动滚到最后一条
    val listState = rememberLazyListState()
    // The effect is keyed on the entry count, not on the list itself. Clearing the log to empty
    // skips the scroll, and scrollToItem jumps straight to the last row without animation.
    LaunchedEffect(log.size) { if (log.isNotEmpty()) listState.scrollToItem(log.lastIndex) }

    // The order of steps matters: both checks run before the field is cleared, so a refused
    // command stays in the field with an error shown.
    fun doSend(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) { err = "请先输入要发送的命令。"; return }
        if (connected != TransportState.CONNECTED) { err = "尚未建立连接，命令无法发送。"; return }
        err = null
        // Only a command that goes out leaves the field; a refused one stays for another try.
        cmd = TextFieldValue("")
        // A resent command moves to the front instead of being stored twice. Sending "b" with
        // history [a, b, c] gives [b, a, c], and only the 30 newest commands are kept.
        history = (listOf(trimmed) + history.filter { it != trimmed }).take(30)
        historyIdx = -1
        // The send runs in the composition scope, so it is cancelled if the tab leaves
        // composition. Nothing here reports a failed send.
        scope.launch { session.sendCommand(trimmed) }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // —— 工具条：HEX 开关 / 日志条数 / 清空 / 导出 ——
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The toggle only changes text entries; binary entries are always shown as hex in
            // LogRow.
            FilterChip(selected = showHex, onClick = { showHex = !showHex }, label = { Text("HEX") })
            Spacer(Modifier.width(8.dp))
            Text(
                "收发日志 ${log.size} 条",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = MutedInk,
            )
            TextButton(onClick = { session.clearLog() }) { Text("清空") }
            // Export is offered only when the log has entries; the file name given is just the
            // picker's suggestion.
            TextButton(onClick = { exportLog.launch("terminal-log.txt") }, enabled = log.isNotEmpty()) {
                Text("导出")
            }
        }

        // —— 日志列表 ——
        Box(Modifier.weight(1f).fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
            if (log.isEmpty()) {
                EmptyHint("还没有收发记录。")
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                    // Keyed items keep each row's identity as new entries are appended, so
                    // existing rows are not rebuilt.
                    items(log, key = LogEntryIdKey) { entry -> LogRow(entry, showHex) }
                }
            }
        }

        // —— 发送区：仅调试通道显示输入框；其他通道仅以一行提示替代 ——
        if (canTx) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "手动输入命令直接发送至设备，回车即发送",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                        color = MutedInk,
                    )
                    // The button appears only after the first send in this composition, because
                    // history starts empty.
                    if (history.isNotEmpty()) {
                        // Each press moves one step back and wraps round. With three entries the
                        // index goes -1, 0, 1, 2, 0. The cursor is placed at the end of the loaded
                        // text.
                        TextButton(
                            onClick = {
                                val nxt = if (historyIdx + 1 >= history.size) 0 else historyIdx + 1
                                historyIdx = nxt
                                val v = history[nxt]
                                cmd = TextFieldValue(v, TextRange(v.length))
                                err = null
                            },
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        ) { Text("上一条") }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    // The Send key and the button both pass the field's current text to doSend, so
                    // they behave the same way.
                    OutlinedTextField(
                        value = cmd,
                        onValueChange = { cmd = it; if (err != null) err = null },
                        modifier = Modifier.weight(1f),
                        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
                        placeholder = { Text("输入命令") },
                        shape = RoundedCornerShape(8.dp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(
                            onSend = { doSend(cmd.text) },
                        ),
                        maxLines = 3,
                    )
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { doSend(cmd.text) }, shape = RoundedCornerShape(8.dp)) {
                        Text("发送")
                    }
                }
                // Send errors and export results share this line.
                err?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 6.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = Danger,
                    )
                }
            }
        } else {
            // 其他通道不可发送：仅显示一行提示（导出结果在其下一行）
            val kindName = kind?.label ?: "无线"
            // With no link kind the label falls back to a default name. err is joined as a second
            // line so export results still show when there is no command box.
            Text(
                listOfNotNull("「$kindName」连接仅显示收发日志；如需手动输入命令，请改用 USB 连接。", err).joinToString("\n"),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MutedInk,
            )
        }
    }
}

/**
 * Draws one log entry as time, direction arrow and body; the arrow and body share a colour chosen
 * by direction.
 */
@Composable
internal fun LogRow(entry: LogEntry, showHex: Boolean) {
    val color = when (entry.dir) {
        LogDir.TX -> TxBlue
        LogDir.RX -> MaterialTheme.colorScheme.onSurface
        LogDir.INFO -> MutedInk
        LogDir.ERROR -> Danger
    }
    val arrow = when (entry.dir) {
        LogDir.TX -> "→"
        LogDir.RX -> "←"
        LogDir.INFO -> "·"
        LogDir.ERROR -> "!"
    }
    // Binary entries always show hex. A text entry shows hex only when the toggle is on and its
    // hex is non-empty; a text entry with empty hex still shows its text with HEX on.
    val body = when {
        entry.binary -> entry.hex
        showHex && entry.hex.isNotEmpty() -> entry.hex
        else -> entry.text
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The timestamp keeps a small fixed-width muted style, so the arrows and bodies line up
        // from row to row.
        Text(entry.time, color = MutedInk, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace, fontSize = 9.sp))
        Spacer(Modifier.width(6.dp))
        Text(arrow, color = color, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
        Spacer(Modifier.width(4.dp))
        Text(body, modifier = Modifier.weight(1f), color = color, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace, fontSize = 12.sp))
    }
}
