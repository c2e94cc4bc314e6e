/*
 * Builds the software log section. It filters the current log records, keeps the last 200, looks
 * up the log file's size in the storage list, and passes the result to LogSectionContent inside a
 * section card. The filter chip and the content both receive the same errors-only state, so a
 * change to it recomposes this function and changes the visible rows.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.log.LogLevel
import com.melvira.tdlogger.core.log.LogRecord
import com.melvira.tdlogger.data.AppStorage
import com.melvira.tdlogger.data.Station
import kotlinx.coroutines.CoroutineScope

/** 软件日志分区：最近 200 条记录 + 仅错误过滤。 */
@Composable
internal fun LogSectionItem(
    records: State<List<LogRecord>>,
    errorsOnly: MutableState<Boolean>,
    storage: MutableState<List<AppStorage.Item>>,
    context: Context,
    notice: MutableState<String>,
    noticeOk: MutableState<Boolean>,
    confirmClearLog: MutableState<Boolean>,
    packing: MutableState<Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
    stationList: State<List<Station>>,
) {
    val logRecords = records.value
    val rows = if (errorsOnly.value) logRecords.filter { it.level == LogLevel.ERROR } else logRecords
    // Filtering happens before the cut. With 1,000 records of which 50 are errors, errors-only
    // shows all 50, while the full view shows only the last 200.
    val filtered = rows.takeLast(200)
    // If the storage list has no log entry, the size shows as 0 bytes.
    val logSize = storage.value.firstOrNull { it.key == AppStorage.KEY_LOG }?.bytes ?: 0L
    // The subtitle counts every record, not only the filtered or visible ones.
    SectionCard(
        title = "软件日志",
        subtitle = "${logRecords.size} 条记录 · 文件 ${formatSize(logSize)}",
        trailing = {
            FilterChipContent(errorsOnly)
        },
    ) {
        with(
            LogSectionContent(
                visible = filtered,
                errorsOnly = errorsOnly,
                context = context,
                notice = notice,
                noticeOk = noticeOk,
                confirmClearLog = confirmClearLog,
                packing = packing,
                scope = scope,
                container = container,
                stationList = stationList,
            ),
        ) { Content() }
    }
}
