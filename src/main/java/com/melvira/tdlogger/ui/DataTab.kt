/*
 * Shows collector data for the selected table. For an ordinary table it reads the latest record or
 * the last N records and shows them as cards, a grid or a live chart. For the public table it
 * lists the public variables, lets the user set one, and builds a trend from repeated reads. State
 * that must outlive the composables sits in DataTabMemory, while chooseCount and readNow make the
 * client calls in coroutines and raise ownBusy around each call. Reads are skipped or deferred
 * while busy, and the auto-refresh loops repeat the current read at the configured interval.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.protocol.PublicField
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.ui.theme.MutedInk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 趋势最多保留的读数条数。 */
private const val TREND_MAX_ROWS = 2000

/**
 * 数据页：选表，读最新一条或最近 N 条记录（卡片 / 表格 / 实时曲线），自动刷新；
 * 选中 public 表时为公共变量（列表可改值 / 趋势图）。
 */
@Composable
fun DataTab(
    container: AppContainer,
    kind: LinkKind?,
    memory: DataTabMemory,
) {
    val scope = rememberCoroutineScope()
    val sessionBusy by container.session.busy.collectAsState()
    val ownBusy = remember { mutableStateOf(false) }
    // The tab is busy while its own read runs or the session reports work in progress; the table
    // picker and the read buttons are disabled while it is true.
    val busy = ownBusy.value || sessionBusy
    // A positive restartIn also counts as busy for the record pane (see the when below), but not
    // for the table picker or the public pane.
    val restartIn = rememberRestartWait(container)
    val message = memory.message
    val messageOk = memory.messageOk
    val selected = memory.selected.value
    val isPublic = selected.equals("public", ignoreCase = true)

    // 连上后读一次表清单，默认选第一张表。
    LaunchedEffect(kind) {
        // Runs only once connected and only while no table list is held. A list already kept in
        // memory is therefore not fetched again when the tab comes back.
        if (kind == null || memory.tables.value.isNotEmpty()) return@LaunchedEffect
        // A failure caused by the effect being cancelled is not reported as an error.
        runCatching { container.client.listTables() }
            .onSuccess {
                memory.tables.value = it
                // An existing selection is kept; otherwise the first table is chosen, or null when
                // the list is empty.
                if (memory.selected.value == null) memory.selected.value = it.firstOrNull()
            }
            .onFailure { if (!isCancelled(it)) report(message, messageOk, "读取表清单失败：${errorText(it)}", false) }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        TablePicker(memory, enabled = !busy) { name ->
            memory.selected.value = name
            // The old table is cleared first, so the previous table's rows never appear under the
            // new name.
            memory.table.value = null
            // The public table is not read here; PublicPane does its own first read once it is
            // composed.
            if (!name.equals("public", true)) {
                // Reads again using the current range: 0 for the latest record, otherwise the
                // remembered quantity.
                chooseCount(memory.layout, memory.selected, scope, ownBusy, container, memory.table, memory.updatedAt, message, messageOk, memory.quantity, currentCount(memory))
            }
        }
        RestartBanner(restartIn)
        if (message.value.isNotBlank()) MessageBar(message.value, messageOk.value)
        Box(Modifier.weight(1f).padding(top = 6.dp)) {
            when {
                selected == null -> EmptyHint(if (busy) "读取中…" else "没有数据表")
                isPublic -> PublicPane(container, memory, busy, ownBusy, scope)
                else -> RecordPane(container, memory, busy || restartIn > 0, ownBusy, scope)
            }
        }
    }
}

/** 当前「读取范围」对应的数量选项（0 = 最新一条）。 */
private fun currentCount(memory: DataTabMemory): Int =
    if (memory.layout.intValue == DataCount.LAYOUT_LATEST) 0 else memory.quantity.intValue

/** 表下拉：只读文本框 + 菜单。 */
@Composable
private fun TablePicker(memory: DataTabMemory, enabled: Boolean, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        OutlinedTextField(
            value = memory.selected.value.orEmpty(),
            onValueChange = DataTabEmptyStringAction,
            readOnly = true,
            label = { Text("数据表") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // A transparent box of the same size covers the read-only field and takes the click, so
        // tapping anywhere on the field opens the menu. It is drawn after the field, so it sits on
        // top.
        Box(Modifier.matchParentSize().clickable(enabled = enabled) { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            memory.tables.value.forEach { name ->
                DropdownMenuItem(text = { Text(name) }, onClick = { open = false; onPick(name) })
            }
        }
    }
}

/** 记录：读取范围、显示方式（表格 / 曲线）、自动刷新与内容。 */
@Composable
private fun RecordPane(
    container: AppContainer,
    memory: DataTabMemory,
    busy: Boolean,
    ownBusy: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    val optionsOpen = remember(calculation = DataTabOptionsOpenState)
    val countMenu = remember { mutableStateOf(false) }
    val colMenu = remember { mutableStateOf(false) }
    var colMode by remember { mutableStateOf(0) }
    var chartKind by remember { mutableStateOf(ChartKind.LINE) }
    var chartSelected by remember { mutableStateOf<List<String>>(emptyList()) }
    val layout = memory.layout
    val quantity = memory.quantity
    // Builds the click action for range n. The same builder serves the 读取 button, with the current
    // range, and each menu entry, with that entry's own range.
    val reload = { n: Int ->
        DataTabChooseCountAction(
            n, countMenu, layout, memory.selected, scope, ownBusy, container, memory.table,
            memory.updatedAt, memory.message, memory.messageOk, quantity,
        )
    }
    // Lets the refresh loop read the latest busy value without a change in busy restarting the
    // loop.
    val busyNow by rememberUpdatedState(busy)

    // 自动刷新：按间隔重读当前范围。
    LaunchedEffect(memory.auto.value, memory.intervalSec.intValue, memory.selected.value) {
        // The effect restarts when auto, the interval or the table changes, so turning auto off or
        // picking another table cancels the pending wait. With a 10-second interval each tick
        // waits 10000 ms.
        while (memory.auto.value) {
            delay(memory.intervalSec.intValue * 1000L)
            // A tick that falls while busy is skipped, not queued; the next tick tries again.
            if (!busyNow) chooseCount(layout, memory.selected, scope, ownBusy, container, memory.table, memory.updatedAt, memory.message, memory.messageOk, quantity, currentCount(memory))
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                DataCount.label(layout.intValue, quantity.intValue) + (memory.updatedAt.value?.let { " · $it" } ?: ""),
                color = MutedInk,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { optionsOpen.value = !optionsOpen.value }) { Text(if (optionsOpen.value) "收起" else "选项") }
            OutlinedButton(onClick = reload(currentCount(memory)), enabled = !busy) { Text("读取") }
        }
        if (optionsOpen.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box {
                    TextButton(onClick = { countMenu.value = true }) { Text("读取范围") }
                    DropdownMenu(expanded = countMenu.value, onDismissRequest = { countMenu.value = false }) {
                        DataCount.options().forEach { n ->
                            val label = DataCount.label(if (n == 0) DataCount.LAYOUT_LATEST else DataCount.LAYOUT_ROWS, n)
                            DropdownMenuItem(
                                text = DataTabLabelText(label),
                                trailingIcon = DataTabCheckMark(DataCount.picked(layout.intValue, quantity.intValue, n)),
                                onClick = reload(n),
                                enabled = !busy,
                            )
                        }
                    }
                }
                FilterChip(memory.mode.intValue == DataCount.MODE_TABLE, { memory.mode.intValue = DataCount.MODE_TABLE }, label = { Text("表格") })
                FilterChip(memory.mode.intValue == DataCount.MODE_REALTIME, { memory.mode.intValue = DataCount.MODE_REALTIME }, label = { Text("曲线") })
                // Column width choices affect only the multi-row grid, so this menu appears only
                // in table mode with a row range.
                if (memory.mode.intValue == DataCount.MODE_TABLE && layout.intValue == DataCount.LAYOUT_ROWS) {
                    Box {
                        TextButton(onClick = { colMenu.value = true }) { Text(colModeLabel(colMode)) }
                        DropdownMenu(expanded = colMenu.value, onDismissRequest = { colMenu.value = false }) {
                            (0..2).forEach { option ->
                                DropdownMenuItem(
                                    text = ColWidthLabel(option),
                                    trailingIcon = ColWidthCheck(option, colMode),
                                    onClick = ColWidthOptionClick({ colMode = it }, option, colMenu),
                                )
                            }
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("自动刷新（每 ${memory.intervalSec.intValue} 秒）", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                Switch(checked = memory.auto.value, onCheckedChange = { memory.auto.value = it })
            }
        }
        val table = memory.table.value
        // Branch order matters here. Realtime mode charts the table even when it has no rows, and
        // the empty-rows case is handled before the latest layout, so rows.last() below always has
        // a row.
        when {
            table == null -> EmptyHint(if (busy) "读取中…" else "点「读取」取记录")
            memory.mode.intValue == DataCount.MODE_REALTIME ->
                ChartPane(table, chartKind, { chartKind = it }, chartSelected, { chartSelected = it }, Modifier.fillMaxSize())
            table.rows.isEmpty() ->
                LazyColumn {
                    // With no records, the header alone is listed, one item per column, keyed by
                    // index.
                    items(table.header.size, NoRecordsItemKey({ i, _ -> i }, table.header), NoRecordsContentType(table.header)) { i ->
                        NoRecordsItem(table.header)(this, i)
                    }
                }
            layout.intValue == DataCount.LAYOUT_LATEST ->
                LazyColumn(content = DataTabLatestColumn(table.rows.last(), table.header))
            else -> RecordsGrid(table, colMode)
        }
    }
}

/** 最近 N 条记录的表格：首行为表头，可横向滚动。 */
@Composable
private fun RecordsGrid(table: CollectorClient.RecordTable, colMode: Int) {
    // The header line, run through columnLabel, is prepended so that it scrolls with the data and
    // is measured along with it.
    val lines = listOf(table.header.map(::columnLabel)) + table.rows
    // Lines may differ in length: the longest line sets the column count, and shorter lines simply
    // have fewer cells.
    val cols = lines.maxOf { it.size }
    // Automatic width (mode 0) is 7dp per character of the longest cell plus 12, clamped to
    // 56..220. A 10-character column gets 82dp, a 3-character one 56dp and a 40-character one
    // 220dp.
    val widths: List<Dp> = (0 until cols).map { c ->
        when (colMode) {
            1 -> 72.dp
            2 -> 140.dp
            else -> (lines.maxOf { it.getOrNull(c)?.length ?: 0 } * 7 + 12).coerceIn(56, 220).dp
        }
    }
    val content = RecordsGridItemContent(lines, widths)
    Box(Modifier.fillMaxSize().horizontalScroll(rememberScrollState())) {
        // Giving the list the summed width lets the outer box scroll horizontally across every
        // column while the list scrolls vertically.
        LazyColumn(Modifier.width(widths.fold(0.dp) { a, b -> a + b })) {
            items(lines.size, RecordsGridItemKey({ i, _ -> i }, lines), RecordsGridContentType(lines)) { i -> content(this, i) }
        }
    }
}

/** 公共变量：列表（点行改值）或趋势图。 */
@Composable
private fun PublicPane(
    container: AppContainer,
    memory: DataTabMemory,
    busy: Boolean,
    ownBusy: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    val optionsOpen = remember(calculation = PublicPaneOptionsOpen)
    // Set when a read was asked for while busy; the effect keyed on busy picks it up later.
    val pendingRead = remember { mutableStateOf(false) }
    // Real names and aliases from the public header, filled by ensureRealNames and used to map an
    // alias back to a real name when writing a value.
    val realFields = remember { mutableStateOf<List<PublicField.Parsed>>(emptyList()) }
    val editing = remember { mutableStateOf<CollectorClient.PublicVar?>(null) }
    val windowMenu = remember { mutableStateOf(false) }
    val message = memory.message
    val messageOk = memory.messageOk
    val busyNow by rememberUpdatedState(busy)

    LaunchedEffect(Unit) {
        // The first read runs once, when the pane enters composition.
        PublicPaneInitialReadBlock(busy, container, memory, pendingRead, ownBusy, realFields, message, messageOk)()
    }
    // 忙时请求的读取，等空闲后补读。
    LaunchedEffect(busy) {
        // When busy turns false while a deferred read is pending, it reads at once, passing busy
        // as false so the read goes through.
        if (!busy && pendingRead.value) readNow(false, container, memory, pendingRead, ownBusy, realFields, message, messageOk, true)
    }
    // Keyed only on auto and the interval; the loop reads busyNow, so a change in busy does not
    // restart it.
    LaunchedEffect(memory.auto.value, memory.intervalSec.intValue) {
        while (memory.auto.value) {
            delay(memory.intervalSec.intValue * 1000L)
            PublicPaneRefreshReadBlock(busyNow, container, memory, pendingRead, ownBusy, realFields, message, messageOk)()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "公共变量 ${memory.publicVars.value.size} 个" + (memory.publicUpdatedAt.value?.let { " · $it" } ?: ""),
                color = MutedInk,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { optionsOpen.value = !optionsOpen.value }) { Text(if (optionsOpen.value) "收起" else "选项") }
            // The manual read passes busy as it stood at the last composition.
            OutlinedButton(
                onClick = { scope.launch { PublicPaneRefreshReadBlock(busy, container, memory, pendingRead, ownBusy, realFields, message, messageOk)() } },
                enabled = !busy,
            ) { Text("读取") }
        }
        if (optionsOpen.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(memory.publicView.intValue == PublicView.LIST, { memory.publicView.intValue = PublicView.LIST }, label = { Text("列表") })
                FilterChip(memory.publicView.intValue == PublicView.TREND, { memory.publicView.intValue = PublicView.TREND }, label = { Text("趋势") })
                if (memory.publicView.intValue == PublicView.TREND) {
                    Box {
                        TextButton(onClick = { windowMenu.value = true }) { Text(trendWindowLabel(memory.trendWindowMin.intValue)) }
                        DropdownMenu(expanded = windowMenu.value, onDismissRequest = { windowMenu.value = false }) {
                            // Window choices in minutes; 0 shows the whole trend.
                            listOf(0, 5, 15, 60).forEach { minutes ->
                                DropdownMenuItem(
                                    text = { TrendWindowLabelContent(minutes).Content() },
                                    trailingIcon = { TrendWindowCheckmark(memory, minutes).Content() },
                                    onClick = TrendWindowPick(memory, minutes, windowMenu),
                                )
                            }
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("自动刷新（每 ${memory.intervalSec.intValue} 秒）", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                Switch(checked = memory.auto.value, onCheckedChange = { memory.auto.value = it })
            }
        }
        memory.publicNote.value?.let { Text(it, color = MutedInk, style = MaterialTheme.typography.labelSmall) }
        val vars = memory.publicVars.value
        if (memory.publicView.intValue == PublicView.TREND) {
            // Cut-off time for the trend. With 15 minutes it is now minus 900000 ms; with 0 it is
            // Long.MIN_VALUE, so nothing is dropped. It is computed during composition, so the
            // window moves only when the pane recomposes.
            val since = memory.trendWindowMin.intValue.let { if (it > 0) System.currentTimeMillis() - it * 60_000L else Long.MIN_VALUE }
            // publicTimes runs parallel to publicRows, so each row is kept or dropped by the
            // timestamp at its index. A row with no timestamp counts as 0 and drops out of any
            // bounded window.
            val rows = memory.publicRows.value.filterIndexed { i, _ -> (memory.publicTimes.value.getOrNull(i) ?: 0L) >= since }
            // The first two header names match the timestamp and sequence number that readNow puts
            // at the start of each row; one column per variable follows.
            if (rows.isEmpty()) EmptyHint("还没有读数") else ChartPane(
                CollectorClient.RecordTable(listOf("时间", "序号") + memory.publicNames.value, rows),
                ChartKind.LINE,
                TrendChartKindNoop,
                memory.trendVars.value,
                { memory.trendVars.value = it },
                Modifier.fillMaxSize(),
                lineOnly = true,
            )
        } else if (vars.isEmpty()) {
            EmptyHint(if (busy) "读取中…" else "没有公共变量")
        } else {
            val itemContent = PublicVarItemContent(vars, scope, container, realFields, editing)
            LazyColumn {
                items(vars.size, PublicVarKeyAt(PublicVarKey, vars), PublicVarContentTypeAt(PublicVarNoContentType, vars)) { i ->
                    itemContent.Content(this, i)
                }
            }
        }
    }

    // The edit text is remembered per target, so opening another variable starts from that
    // variable's current value.
    editing.value?.let { target ->
        val text = remember(target) { mutableStateOf(target.value) }
        // 列表显示的可能是别名，写值要用真实变量名。
        val sendName = realFields.value.firstOrNull { it.alias.equals(target.name, true) }?.name ?: target.name
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text("设置 ${target.name}") },
            text = { OutlinedTextField(text.value, SetValueTextChange(text), label = SetValueUnitLabel(target), singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = SetValueConfirm({ value ->
                        scope.launch {
                            // The value handed to this lambda is written under sendName rather
                            // than under the displayed name.
                            setPublicVar(container, sendName, value, target, editing, message, messageOk, busy, memory, pendingRead, ownBusy, realFields)
                        }
                    }, text),
                    enabled = !busy,
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("取消") } },
        )
    }
}

/** 公共变量一行：名称（单位）与当前值，点行改值。 */
@Composable
internal fun PublicRow(item: CollectorClient.PublicVar, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(item.name, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(item.value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        // The unit goes through realUnit and is drawn only when the result is not blank.
        realUnit(item.unit).takeIf { it.isNotBlank() }?.let { Text(" $it", color = MutedInk, style = MaterialTheme.typography.labelSmall) }
    }
}

/**
 * 选「读取范围」[n]（0 = 最新一条，其余 = 最近 n 条）并读所选表。
 */
internal fun chooseCount(
    layout: MutableIntState,
    selected: MutableState<String?>,
    scope: CoroutineScope,
    ownBusy: MutableState<Boolean>,
    container: AppContainer,
    table: MutableState<CollectorClient.RecordTable?>,
    updatedAt: MutableState<String?>,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    quantity: MutableIntState,
    n: Int,
) {
    // Layout and quantity are updated before the selection check, so picking a range with no table
    // selected still changes the range.
    layout.intValue = if (n == 0) DataCount.LAYOUT_LATEST else DataCount.LAYOUT_ROWS
    // Choosing latest (0) leaves quantity alone, so switching back to a row range restores the
    // previous count.
    if (n > 0) quantity.intValue = n
    val name = selected.value ?: return
    scope.launch {
        // ownBusy brackets the call and is cleared after both success and failure, because
        // runCatching catches the failure.
        ownBusy.value = true
        // The number of records requested comes from DataCount.perRead, applied to the new layout
        // and quantity.
        runCatching { container.client.latestRecords(name, DataCount.perRead(layout.intValue, quantity.intValue)) }
            .onSuccess {
                table.value = it
                // updatedAt records when the reply arrived, formatted by fileTime.
                updatedAt.value = fileTime(System.currentTimeMillis())
            }
            .onFailure { if (!isCancelled(it)) report(message, messageOk, "读取 $name 失败：${errorText(it)}", false) }
        ownBusy.value = false
    }
}

/**
 * 读一次公共变量，并把读数记进趋势。忙时不读：[retryWhenIdle] 的读取记为待读，空闲后补读。
 */
internal suspend fun readNow(
    busy: Boolean,
    container: AppContainer,
    memory: DataTabMemory,
    pendingRead: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    realFields: MutableState<List<PublicField.Parsed>>,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    retryWhenIdle: Boolean,
) {
    // While busy nothing is read. Only callers that pass retryWhenIdle leave a pending flag, which
    // the busy effect in PublicPane later serves.
    if (busy) {
        if (retryWhenIdle) pendingRead.value = true
        return
    }
    // Clearing the flag before reading means this read serves any deferred request.
    pendingRead.value = false
    ownBusy.value = true
    runCatching { container.client.readPublicList() }
        .onSuccess { vars ->
            val now = System.currentTimeMillis()
            memory.publicVars.value = vars
            memory.publicUpdatedAt.value = fileTime(now)
            val names = vars.map { it.name }
            // 变量清单变了：趋势从头开始。
            if (names != memory.publicNames.value) {
                // The note appears only on a real change; the very first read, with no names
                // stored yet, resets silently.
                if (memory.publicNames.value.isNotEmpty()) memory.publicNote.value = "变量清单有变化，趋势已重新开始"
                memory.publicNames.value = names
                memory.publicRows.value = emptyList()
                memory.publicTimes.value = emptyList()
            }
            // The sequence number goes up on every successful read and is not reset when the trend
            // starts over.
            memory.publicSeq.intValue++
            val row = listOf(java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(now), memory.publicSeq.intValue.toString()) +
                vars.map { it.value }
            // Rows and times are each appended once and trimmed to the same TREND_MAX_ROWS, so
            // index i in both lists still refers to the same read. At 2000 rows, a new read drops
            // the oldest entry from each.
            memory.publicRows.value = (memory.publicRows.value + listOf(row)).takeLast(TREND_MAX_ROWS)
            memory.publicTimes.value = (memory.publicTimes.value + now).takeLast(TREND_MAX_ROWS)
        }
        .onFailure { if (!isCancelled(it)) report(message, messageOk, "读取公共变量失败：${errorText(it)}", false) }
    // Reset even on failure, because runCatching catches the error.
    ownBusy.value = false
}

/** 改值前先取 public 表头里的别名与真实变量名（只取一次）。 */
internal suspend fun ensureRealNames(container: AppContainer, realFields: MutableState<List<PublicField.Parsed>>) {
    // A fetch happens only while the cache is empty, so an empty reply leads to another fetch on
    // the next call.
    if (realFields.value.isEmpty()) realFields.value = container.client.publicFields()
}
