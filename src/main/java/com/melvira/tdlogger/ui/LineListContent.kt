package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Body of the line list: every committed line plus, when there is one, the rolling partial line.
 */
internal class LineListContent(
    private val lines: SnapshotStateList<SerialLine>,
    private val stampOn: MutableState<Boolean>,
    private val tailLine: MutableState<SerialLine?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazy: LazyListScope) {
        // No key is given, so rows are keyed by position; a stampOn change recomposes every
        // visible row.
        lazy.items(
            count = lines.size,
        ) { lineIndex ->
            LineRow(lines[lineIndex], stampOn.value)
        }
        // The partial line, if any, comes last.
        val partial = tailLine.value
        // With no partial line, the list holds exactly lines.size items.
        if (partial != null) {
            lazy.item { LineRow(partial, stampOn.value) }
        }
    }
}
