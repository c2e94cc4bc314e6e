/*
 * Builds the lazy list of received and sent lines: committed lines come from a snapshot list, an
 * optional partial tail line is appended as one extra item, and LineRow renders each row with an
 * optional timestamp.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import com.melvira.tdlogger.ui.theme.MonoText
import com.melvira.tdlogger.ui.theme.TxBlue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Body of the line list: every committed line plus, when there is one, the rolling partial line.
 */
internal class LineListContent(
    private val lines: SnapshotStateList<SerialLine>,
    private val stampOn: MutableState<Boolean>,
    private val tailLine: MutableState<SerialLine?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazy: LazyListScope) {
        // Items are addressed by index with no key, so rows are identified by position.
        lazy.items(
            count = lines.size,
        ) { lineIndex ->
            LineRow(lines[lineIndex], stampOn.value)
        }
        // The partial line, if any, comes last.
        val partial = tailLine.value
        // With no partial line the list holds exactly lines.size items; with one, it holds one
        // more.
        if (partial != null) {
            lazy.item { LineRow(partial, stampOn.value) }
        }
    }
}

/** 一行收发内容：可选时间戳，发送行用蓝色。 */
@Composable
internal fun LineRow(line: SerialLine, stampOn: Boolean) {
    // Reads line.at as epoch milliseconds in the default time zone, e.g. 14:03:07.125 plus two
    // spaces; with stamps off the prefix is empty.
    val stamp = if (stampOn) SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(line.at)) + "  " else ""
    // Color.Unspecified lets received lines fall back to the surrounding text colour.
    Text(stamp + line.text, style = MonoText, color = if (line.tx) TxBlue else Color.Unspecified)
}
