/*
 * Lets the user browse the CSV files in the app's download folder, or pick an outside document,
 * and view one as a table, per-column statistics or a chart. DataFileScreen holds the open/closed
 * state: with nothing open it lists the files, and otherwise it hands an Opened value to
 * DataFileView. DataFileView loads the file off the main thread and switches between
 * DataFileTable, DataFileStatsList and ChartPane. Closing a file bumps a revision counter, which
 * makes the folder listing be read again. The table composes only the columns that are visible
 * horizontally, using precomputed column start offsets and a spacer that stands in for the columns
 * scrolled off to the left.
 */
package com.melvira.tdlogger.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.datafile.ColumnStats
import com.melvira.tdlogger.core.datafile.CsvDataFile
import com.melvira.tdlogger.core.datafile.DataFileStats
import com.melvira.tdlogger.core.download.DownloadPaths
import com.melvira.tdlogger.core.download.shareCsv
import com.melvira.tdlogger.ui.theme.MonoText
import com.melvira.tdlogger.ui.theme.MutedInk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 本地数据：下载目录里的 CSV 列表；打开一份（或外部 CSV）看表格、逐列统计与图表，可分享。 */
@Composable
fun DataFileScreen(pendingFileName: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val folder = remember { DownloadPaths.folder(context) }
    // Bumped when a file view closes; the listing below is remembered against it, so each bump
    // re-reads the folder.
    var rev by remember { mutableStateOf(0) }
    val files = remember(rev) { listCsvFiles(folder) }
    // The pending name is matched against each listed file's absolute path or bare name. This
    // remember has no key, so the lookup runs on first composition, and an unmatched name opens
    // nothing.
    var opened by remember {
        mutableStateOf<Opened?>(pendingFileName?.let { p ->
            files.firstOrNull { FileAbsolutePath(it) == p || it.name == p }?.let { Opened.Local(it) }
        })
    }
    // A cancelled pick yields a null uri and leaves the screen unchanged; a document with no
    // display name falls back to a fixed file name.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { opened = Opened.External(it, context.displayNameOf(it) ?: "外部文件.csv") }
    }
    val onShare: (java.io.File) -> Unit = { shareCsv(context, it) }
    // Copied to a local val so that the null check, the smart cast and the back handler all see
    // one value.
    val current = opened
    // Back closes an open file first, and leaves the screen only when the list is showing.
    BackHandler { if (current != null) opened = null else onBack() }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            if (current == null) {
                ScreenHeader("本地数据", "${files.size} 个 CSV · ${folder.absolutePath}", onBack) {
                    TextButton(onClick = { picker.launch(arrayOf("text/*", "application/octet-stream")) }) { Text("打开外部文件") }
                }
                if (files.isEmpty()) EmptyHint("还没有下载过数据。连上采集器，在「数据」页下载表格后会出现在这里。")
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 14.dp)) {
                    items(files.size) { FileListItem(files, { opened = Opened.Local(it) }, onShare)(this, it) }
                }
            } else {
                // Closing also bumps rev, so files downloaded while a file was open show up in the
                // list.
                DataFileView(current, onClose = { opened = null; rev++ }, onShare = onShare)
            }
        }
    }
}

/** 打开的一份数据文件：表格 / 统计 / 图表。 */
@Composable
private fun DataFileView(opened: Opened, onClose: () -> Unit, onShare: (java.io.File) -> Unit) {
    val context = LocalContext.current
    // Keyed on the opened value, so picking another file restarts the load. The value is null
    // while loading, and a failure arrives as a failed Result rather than as a thrown exception.
    val loaded by produceState<Result<CsvDataFile>?>(null, opened) {
        value = withContext(Dispatchers.IO) { loadDataFile(opened, context) }
    }
    var mode by remember { mutableStateOf(0) }
    val name = when (opened) {
        is Opened.Local -> opened.file.name
        is Opened.External -> opened.name
    }
    val file = loaded?.getOrNull()
    // The subtitle shows the file's full data line count; when the file was truncated, it also
    // states how many rows were actually kept.
    ScreenHeader(name, file?.let { "${it.dataLineCount} 条记录 · ${it.columns} 列" + if (it.truncated) "（只载入前 ${it.rows.size} 条）" else "" } ?: "读取中…", onClose) {
        if (opened is Opened.Local) {
            // Only a local file has a java.io.File to share, so a document opened by URI gets no
            // share button.
            IconButton(onClick = { onShare(opened.file) }) { Icon(Icons.Default.Share, contentDescription = "分享") }
        }
    }
    // On an error a message is shown and nothing more is drawn. A null file after this point means
    // the load has not finished yet.
    loaded?.exceptionOrNull()?.let { MessageBar("读取失败：${errorText(it)}", success = false); return }
    file ?: return
    // 解析提示：载入的边界与文件里的异常
    file.notes.forEach { Text(it, Modifier.padding(horizontal = 14.dp), color = MutedInk, style = MaterialTheme.typography.bodySmall) }
    Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("表格", "统计", "图表").forEachIndexed { i, label ->
            FilterChip(mode == i, { mode = i }, { Text(label) })
        }
    }
    when (mode) {
        0 -> DataFileTable(file)
        1 -> DataFileStatsList(file)
        else -> {
            // Chart kind and selection are remembered inside this branch. Leaving chart mode drops
            // them, and coming back starts again from a line chart with nothing selected.
            var kind by remember { mutableStateOf(ChartKind.LINE) }
            var selected by remember { mutableStateOf(emptyList<String>()) }
            val table = remember(file) {
                // Only every chartStep-th row is charted: with chartStep 4, rows 0, 4, 8 and so on
                // are kept.
                CollectorClient.RecordTable(file.names, file.rows.filterIndexed { i, _ -> i % file.chartStep == 0 })
            }
            ChartPane(table, kind, { kind = it }, selected, { selected = it }, Modifier.fillMaxSize().padding(14.dp))
        }
    }
}

/** 表格：行用 LazyColumn，列只组合横向可见的几列。 */
@Composable
private fun DataFileTable(file: CsvDataFile) {
    val density = LocalDensity.current
    // Fixed widths: the first column is 150dp, the second 64dp and every other column 96dp.
    val widths = remember(file) { List(file.columns) { c -> if (c == 0) 150.dp else if (c == 1) 64.dp else 96.dp } }
    val numeric = remember(file) {
        // A column other than the first counts as numeric when the first row's cell in it parses
        // as a number; with no rows, every column is non-numeric.
        List(file.columns) { c -> c > 0 && file.rows.firstOrNull()?.let { DataFileStats.number(file.cell(it, c)) } != null }
    }
    val starts = remember(file, density) {
        val px = widths.map { with(density) { it.toPx() } }
        // Prefix sums of the pixel widths give each column's left edge; for example, column 3
        // starts at 150+64+96 = 310dp, converted to pixels.
        FloatArray(file.columns) { c -> px.take(c).sum() }
    }
    val total = widths.fold(0.dp) { a, b -> a + b }
    val hScroll = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxSize().padding(top = 8.dp)) {
        val viewportPx = with(density) { maxWidth.toPx() }
        // The visible columns are derived from the horizontal scroll state, the viewport width and
        // the start offsets, and are rebuilt when the file or the viewport width changes.
        val visible = remember(file, viewportPx) { derivedStateOf(VisibleColumnsRange(file.columns, hScroll, viewportPx, starts)) }
        // This left padding equals the start of the first visible column, so the composed columns
        // sit at their true x position inside the full-width content.
        val padLeft = with(density) { starts.getOrElse(visible.value.first) { 0f }.toDp() }
        // The scrolled column is as wide as all columns together, so the scroll range covers the
        // whole table even though only the visible columns are composed.
        Column(Modifier.horizontalScroll(hScroll).width(total)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                if (padLeft > 0.dp) Spacer(Modifier.width(padLeft))
                for (c in visible.value) {
                    val unit = file.unitAt(c)
                    Text(
                        file.nameAt(c) + if (unit.isNotBlank()) "\n$unit" else "",
                        modifier = Modifier.width(widths[c]).padding(horizontal = 6.dp),
                        style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = MutedInk, maxLines = 2,
                    )
                }
            }
            ThinDivider()
            // Rows get the same padding, widths and visible range as the header, so each cell
            // lines up under its title.
            LazyColumn(Modifier.fillMaxSize(), content = FileTableContent(file, padLeft, numeric, widths, MonoText, visible))
        }
    }
}

/** 逐列统计（后台计算）。 */
@Composable
private fun DataFileStatsList(file: CsvDataFile) {
    val stats by produceState<List<ColumnStats>?>(null, file) {
        // Statistics are computed on the Default dispatcher and are computed again when the file
        // changes.
        value = withContext(Dispatchers.Default) { FileStatsColumns(file)(this) }
    }
    val list = stats ?: return EmptyHint("正在统计…")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp)) {
        item { FileStatsSummary(file)(this) }
        // Keys join the index and the column name, for example "2:T", so columns that share a name
        // still get distinct keys.
        items(list.size, key = ColumnStatsKey({ i, c -> "$i:${c.name}" }, list), contentType = ColumnStatsContentType(list)) {
            ColumnStatsItem(list)(this, it)
        }
    }
}
