/*
 * Keeps all serial-console state in remembered holders inside one composable and hands those
 * holders by reference to small action objects and helper functions, which then share and mutate
 * the same state. A 50 ms polling loop drains the console, appends bytes to a raw buffer and to
 * the optional file logger, and turns complete lines into SerialLine entries, with an unfinished
 * line kept apart in tailLine. Scrolling is never done directly: jumpToTail writes a target index
 * and a pin flag, then bumps scrollTick, and an effect keyed on that counter performs the scroll.
 * Auto-follow depends on three flags, followWanted, followPaused and anchoredAtHead, and fires
 * only when the first is true and the other two false. clearScreen empties the buffers and records
 * counter baselines, so the header's byte counts restart from zero.
 */
package com.melvira.tdlogger.ui

import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melvira.tdlogger.core.TextCodec
import com.melvira.tdlogger.core.serial.RxAssembler
import com.melvira.tdlogger.core.serial.RxFileLogger
import com.melvira.tdlogger.core.serial.SerialConsole
import com.melvira.tdlogger.core.serial.SerialParams
import com.melvira.tdlogger.core.serial.TxPayload
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.core.usb.UsbDevices
import com.melvira.tdlogger.ui.theme.MutedInk
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 串口调试：按所选参数打开 USB 串口，逐行显示收到的数据（可切 HEX、时间戳，自动跟到末行），
 * 发送文本或 HEX，清屏，把已收数据存成快照，或把之后收到的数据持续记进文件。
 */
@Composable
fun SerialConsoleScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One console per entry of this screen into composition; its four state flows are collected
    // below, so any change recomposes the screen.
    val console = remember { SerialConsole(context) }
    val state by console.state.collectAsState()
    val error by console.error.collectAsState()
    val rxBytes by console.rxBytes.collectAsState()
    val txBytes by console.txBytes.collectAsState()

    // The USB probe list is read once at first composition and again only when the port menu
    // opens. The default port is the first probe's device name, or null when nothing is attached,
    // which openPort then reports.
    val probes = remember { mutableStateOf(listUsbProbes(context)) }
    val port = remember { mutableStateOf(probes.value.firstOrNull()?.deviceName) }
    val portMenu = remember { mutableStateOf(false) }
    val params = remember { mutableStateOf(SerialParams()) }
    val baudMenu = remember { mutableStateOf(false) }
    val frameMenu = remember { mutableStateOf(false) }
    val customBaudOpen = remember { mutableStateOf(false) }
    val customBaud = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val noticeOk = remember { mutableStateOf(true) }

    val lines = remember { mutableStateListOf<SerialLine>() }
    val assembler = remember { RxAssembler() }
    // Holds every byte received since the last clear. The snapshot writes it out, and clearScreen
    // empties it.
    val rxAll = remember { ByteArrayOutputStream() }
    // A single-element array rather than Compose state, so updating it on every poll does not
    // trigger recomposition.
    val lastRxClock = remember { LongArray(1) }
    // These baselines are subtracted from the console's running totals. Example: rxBytes 1200 with
    // markRx 1000 displays "RX 200".
    val markRx = remember { mutableStateOf(0L) }
    val markTx = remember { mutableStateOf(0L) }
    val tailLine = remember { mutableStateOf<SerialLine?>(null) }
    val anchoredAtHead = remember { mutableStateOf(false) }
    val followWanted = remember { FollowWantedFactory() }
    val followPaused = remember { mutableStateOf(false) }
    val scrollTick = remember { mutableIntStateOf(0) }
    val scrollTo = remember { mutableIntStateOf(0) }
    val pinTail = remember { mutableStateOf(false) }
    val showHex = remember { ShowHexInitializer() }
    val stampOn = remember { StampOnInitializer() }
    val sendHex = remember { SendHexInitializer() }
    val tail = remember { TailInitializer() }
    val tailMenu = remember { mutableStateOf(false) }
    val input = remember { TerminalInputInit() }
    val logger = remember { mutableStateOf<RxFileLogger?>(null) }
    val logUri = remember { mutableStateOf<Uri?>(null) }
    val listState = rememberLazyListState()
    val open = state == TransportState.CONNECTED

    // A line's text is computed once, when the line is created, using the HEX setting of that
    // moment. The raw bytes are stored next to the text in SerialLine.
    fun render(bytes: ByteArray): String =
        if (showHex.value) bytes.joinToString(" ", transform = HexLabelFormatter) else TextCodec.decode(bytes)

    // CreateDocument returns a null Uri when the user cancels, and then nothing is written. The
    // whole buffer is saved, as space-separated HEX text if the HEX view is on at save time,
    // otherwise as raw bytes.
    val saveSnapshot = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        val raw = rxAll.toByteArray()
        writeSnapshot(if (showHex.value) raw.joinToString(" ", transform = HexLabelFormatter).toByteArray() else raw, uri, context, notice, noticeOk)
    }
    val startLog = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The logger is started in the screen's coroutine scope and gets only data offered after
        // this point by the receive loop.
        logger.value = RxFileLogger(context, uri).also { it.start(scope) }
        logUri.value = uri
        report(notice, noticeOk, "收到的数据将记入 ${context.displayNameOf(uri) ?: uri.lastPathSegment}", true)
    }

    BackHandler(onBack = onBack)
    DisposableEffect(console) { ConsoleDisposeEffect(this, console, logger) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // This observer only logs lifecycle events together with the current console state; it
        // changes no state.
        val observer = LifecycleEventObserver { _, event -> Log.i("SerialUI", "页面生命周期：$event，串口 ${console.state.value}") }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // 收数据：取出串口暂存的字节，按行拼好；半行留作末尾的「未完」行，静默后才成行。
    LaunchedEffect(console) {
        // Runs until the effect is cancelled, when the screen leaves composition or the console
        // key changes; delay is the suspension point where cancellation takes effect.
        while (true) {
            val data = console.drain()
            val now = System.currentTimeMillis()
            if (data.isNotEmpty()) {
                rxAll.write(data)
                logger.value?.offer(data)
                // The time of the latest data is recorded here; quiet-flushed lines and the open
                // tail line are stamped with it, not with the moment they are shown.
                lastRxClock[0] = now
                // feed returns only complete lines, each stamped with the current poll time and
                // added as received (false).
                assembler.feed(data, now).forEach { lines += SerialLine(now, false, it, render(it)) }
            }
            // Per the comment above, the pending half line becomes a line after silence. It
            // carries the last receive time, not now.
            val quiet = assembler.takeQuiet(now)?.also { lines += SerialLine(lastRxClock[0], false, it, render(it)) }
            // Tail and scroll state are touched only when this poll changed something, so idle
            // polls write no state.
            if (data.isNotEmpty() || quiet != null) {
                // tailLine becomes null when no partial bytes are pending, so no open line is
                // shown.
                tailLine.value = assembler.peekPending().takeIf { it.isNotEmpty() }
                    ?.let { SerialLine(lastRxClock[0], false, it, render(it), open = true) }
                // Auto-follow only while follow is on, the user has not paused it by scrolling,
                // and the view is not anchored at the top after a clear.
                if (followWanted.value && !followPaused.value && !anchoredAtHead.value) {
                    lines.jumpToTail(followWanted, followPaused, anchoredAtHead, tailLine, scrollTick, scrollTo, pinTail)
                }
            }
            delay(50)
        }
    }
    // Keyed on the counter, so each increment relaunches the effect; the initial value 0 is
    // skipped, so first composition does not scroll.
    LaunchedEffect(scrollTick.intValue) { if (scrollTick.intValue > 0) listState.scrollToTailEffect(scrollTo, pinTail) }
    LaunchedEffect(listState) {
        // snapshotFlow emits whenever the probed visible range changes, and VisibleRangeCollector
        // is given the pause and anchor flags to update.
        snapshotFlow(visibleRangeProbe(listState, lines, tailLine)).collect(VisibleRangeCollector(followPaused, anchoredAtHead))
    }

    fun openPort() {
        // report returns Unit, so the elvis branch shows the notice and leaves openPort in one
        // step.
        val name = port.value ?: return report(notice, noticeOk, "没有检测到 USB 串口设备", false)
        // When the selected name matches no probe, the device name itself serves as the chip
        // label.
        val chip = probes.value.firstOrNull { it.deviceName == name }?.chip ?: name
        scope.launch {
            runCatching { console.open(name, "USB 串口 · $chip", params.value) }
                .onSuccess { report(notice, noticeOk, "已打开 ${params.value.display}", true) }
                .onFailure { report(notice, noticeOk, "打开失败：${errorText(it)}", false) }
        }
    }

    fun closePort() {
        // Logs the top three frames of the current stack to show which path asked for the close.
        Log.i("SerialUI", "关闭串口 ← " + Throwable().stackTrace.take(3).joinToString(" ← ", transform = ClosePortFrameFormatter))
        scope.launch { console.close() }
    }

    fun send() {
        // build uses the selected LINE_ENDINGS index as tail and yields Ok with bytes, Empty, or
        // BadHex.
        when (val payload = TxPayload.build(input.value.text, sendHex.value, tail.intValue)) {
            is TxPayload.Result.Ok -> scope.launch {
                runCatching { console.send(payload.bytes) }
                    .onSuccess { lines += SerialLine(System.currentTimeMillis(), true, payload.bytes, render(payload.bytes)) }
                    .onFailure { report(notice, noticeOk, "发送失败：${errorText(it)}", false) }
            }
            TxPayload.Result.Empty -> Unit
            TxPayload.Result.BadHex -> report(notice, noticeOk, "HEX 格式不对：每字节两位，可用空格分隔", false)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("串口调试", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Counts are relative to the baselines, so they read zero right after a clear.
            Text("RX ${rxBytes - markRx.value} · TX ${txBytes - markTx.value}", color = MutedInk, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(end = 12.dp))
        }
        FlowRow(Modifier.padding(horizontal = 8.dp)) {
            Box {
                // Opening the menu re-reads attached devices. The button is disabled while the
                // port is open, so the port cannot change mid-session.
                TextButton(onClick = { probes.value = listUsbProbes(context); portMenu.value = true }, enabled = !open) {
                    Text(UsbProbes(probes.value, UsbDevices.hostSupported(context)).selectedLabel(port.value))
                }
                DropdownMenu(expanded = portMenu.value, onDismissRequest = { portMenu.value = false }) {
                    probes.value.forEach { p ->
                        DropdownMenuItem(text = { Text("${p.title} · ${p.deviceName}") }, onClick = { port.value = p.deviceName; portMenu.value = false })
                    }
                }
            }
            Box {
                // Baud and frame menus are disabled while the port is open, so new parameters
                // apply only at the next open.
                TextButton(onClick = { baudMenu.value = true }, enabled = !open) { Text("${params.value.baudRate}") }
                DropdownMenu(expanded = baudMenu.value, onDismissRequest = { baudMenu.value = false }) {
                    SerialParams.BAUDS.forEach { b ->
                        DropdownMenuItem(text = { Text("$b") }, onClick = { params.value = params.value.copy(baudRate = b); baudMenu.value = false })
                    }
                    DropdownMenuItem(text = { Text("自定义…") }, onClick = { baudMenu.value = false; customBaudOpen.value = true })
                }
            }
            Box {
                TextButton(onClick = { frameMenu.value = true }, enabled = !open) { Text(params.value.frame) }
                DropdownMenu(expanded = frameMenu.value, onDismissRequest = { frameMenu.value = false }) {
                    Text("数据位", color = MutedInk, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 12.dp))
                    SerialParams.DATA_BITS.forEach { DropdownMenuItem(text = DataBitsLabel(it, params), onClick = DataBitsClick(it, params, frameMenu)) }
                    HorizontalDivider()
                    Text("校验", color = MutedInk, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 12.dp))
                    SerialParams.PARITIES.forEach { (v, label) -> DropdownMenuItem(text = ParityLabel(v, label, params), onClick = ParityClick(v, params, frameMenu)) }
                    HorizontalDivider()
                    Text("停止位", color = MutedInk, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 12.dp))
                    SerialParams.STOP_BITS.forEach { (v, label) -> DropdownMenuItem(text = StopBitsLabel(v, label, params), onClick = StopBitsClick(v, params, frameMenu)) }
                }
            }
            // Disabled while CONNECTING, so a second open or a close cannot be issued during
            // connection.
            Button(onClick = { if (open) closePort() else openPort() }, enabled = state != TransportState.CONNECTING) {
                Text(if (open) "关闭串口" else "打开串口")
            }
        }
        FlowRow(Modifier.padding(horizontal = 8.dp)) {
            Toggle("HEX", showHex.value, ShowHexChanged(showHex))
            Toggle("时间戳", stampOn.value, StampOnChanged(stampOn))
            Toggle("跟随", followWanted.value, FollowChanged(lines, followWanted, followPaused, anchoredAtHead, tailLine, scrollTick, scrollTo, pinTail))
            TextButton(onClick = ClearScreenAction(lines, assembler, rxAll, console, lastRxClock, markRx, markTx, tailLine, anchoredAtHead, notice)) { Text("清屏") }
            TextButton(onClick = SaveSnapshotClick(rxAll, saveSnapshot, notice, noticeOk, showHex)) { Text("快照") }
            TextButton(onClick = LogToggleClick(logger.value != null, startLog, scope, logger, logUri, notice, noticeOk)) { LogToggleLabel(logger.value != null) }
        }
        (error ?: notice.value.takeIf { it.isNotEmpty() })?.let {
            Box(Modifier.padding(horizontal = 12.dp)) { MessageBar(it, error == null && noticeOk.value) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 12.dp).pointerInput(listState) { watchFollowPause(listState, followPaused, anchoredAtHead) },
                state = listState,
                content = LineListContent(lines, stampOn, tailLine),
            )
            // The hint is shown only when there are neither finished lines nor an open tail line.
            if (lines.isEmpty() && tailLine.value == null) EmptyHint(if (open) "等待数据…" else "选择串口与参数后点「打开串口」。")
            // The jump button appears whenever auto-follow is suspended, whether by a pause or by
            // the head anchor set after a clear.
            if (followPaused.value || anchoredAtHead.value) {
                Button(
                    onClick = JumpToTailAction(lines, followWanted, followPaused, anchoredAtHead, tailLine, scrollTick, scrollTo, pinTail),
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                ) { Text("回到末行") }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                input.value, { input.value = it }, Modifier.weight(1f),
                placeholder = { Text(if (sendHex.value) "HEX，如 01 03 00 00" else "要发送的文本") }, maxLines = 3,
            )
            Column {
                Toggle("HEX", sendHex.value) { sendHex.value = it }
                Box {
                    // The line-ending choice is disabled while sending HEX; its label comes from
                    // LINE_ENDINGS by index.
                    TextButton(onClick = { tailMenu.value = true }, enabled = !sendHex.value) { Text(LINE_ENDINGS[tail.intValue]) }
                    DropdownMenu(expanded = tailMenu.value, onDismissRequest = { tailMenu.value = false }) {
                        LINE_ENDINGS.forEachIndexed { v, text ->
                            DropdownMenuItem(text = { tailChipLabel(tail.intValue, v, text) }, onClick = tailMenuItemClick({ tail.intValue = it }, v, tailMenu))
                        }
                    }
                }
            }
            Button(onClick = { send() }, enabled = open) { Text("发送") }
        }
    }

    // The custom baud dialog is shown while customBaudOpen is true; confirm and dismiss handlers
    // share that flag with the baud menu.
    if (customBaudOpen.value) {
        AlertDialog(
            onDismissRequest = CloseCustomBaud(customBaudOpen),
            title = { Text("自定义波特率") },
            text = { OutlinedTextField(customBaud.value, CustomBaudFilter(customBaud), label = { Text("波特率") }, singleLine = true) },
            confirmButton = { TextButton(onClick = ApplyCustomBaud(customBaud, notice, noticeOk, params, customBaudOpen)) { Text("确定") } },
            dismissButton = { TextButton(onClick = CloseCustomBaud(customBaudOpen)) { Text("取消") } },
        )
    }
}

/** 发送文本的行尾：下标即 [TxPayload.tailBytes] 的编号。 */
private val LINE_ENDINGS = listOf("无行尾", "CR", "LF", "CRLF")

/** 带文字的勾选开关。 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * 清屏：丢掉已显示的行、未完的半行与快照缓冲，收发计数从此刻重新算起；
 * 之后的数据从头显示，直到末行可见才恢复自动跟读。
 */
internal fun clearScreen(
    lines: SnapshotStateList<SerialLine>,
    assembler: RxAssembler,
    rxAll: ByteArrayOutputStream,
    console: SerialConsole,
    lastRxClock: LongArray,
    markRx: MutableState<Long>,
    markTx: MutableState<Long>,
    tailLine: MutableState<SerialLine?>,
    anchoredAtHead: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    // The order here does not matter, since all writes land in the same UI-thread pass before the
    // next poll.
    lines.clear()
    assembler.reset()
    rxAll.reset()
    // With lastRxClock reset, a quiet line flushed before new data arrives would carry timestamp
    // 0.
    lastRxClock[0] = 0L
    // Copies the console's current totals as baselines, so the header shows RX 0 · TX 0 right
    // away.
    markRx.value = console.rxBytes.value
    markTx.value = console.txBytes.value
    tailLine.value = null
    // Blocks auto-follow in the receive loop, so new data is shown from the top until the anchor
    // is cleared.
    anchoredAtHead.value = true
    notice.value = ""
}

/** 滚到最后一行（有未完的半行时滚到它）并贴底，恢复自动跟读。 */
internal fun SnapshotStateList<SerialLine>.jumpToTail(
    followWanted: MutableState<Boolean>,
    followPaused: MutableState<Boolean>,
    anchoredAtHead: MutableState<Boolean>,
    tailLine: MutableState<SerialLine?>,
    scrollTick: MutableIntState,
    scrollTo: MutableIntState,
    pinTail: MutableState<Boolean>,
) {
    followWanted.value = true
    followPaused.value = false
    anchoredAtHead.value = false
    // The open tail line is rendered after the finished lines, so index size points at it.
    // Example: 10 lines plus a tail gives 10, without a tail it gives 9.
    scrollTo.intValue = if (tailLine.value != null) size else lastIndex
    pinTail.value = true
    // Bumped last, after scrollTo and pinTail are written, so the effect relaunched by this change
    // reads the new target.
    scrollTick.intValue++
}
