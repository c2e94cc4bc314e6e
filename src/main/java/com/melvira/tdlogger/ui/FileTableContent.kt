/*
 * Fills a lazy list with one table row per file row, with alternating background shading. Each row
 * draws only the column indices held in the visible state, at fixed per-column widths, so reading
 * that state ties the rows to the current horizontal window.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.melvira.tdlogger.core.datafile.CsvDataFile
import com.melvira.tdlogger.core.datafile.DataFileStats
import com.melvira.tdlogger.ui.theme.Danger

/**
 * The widths and numeric lists need an entry for every column index that visible can hold, or the
 * lookups below throw.
 */
internal class FileTableContent(
    private val file: CsvDataFile,
    private val padLeft: Dp,
    private val numeric: List<Boolean>,
    private val widths: List<Dp>,
    private val cellStyle: TextStyle,
    private val visible: State<IntRange>
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        // Even rows use the plain surface color and odd rows a translucent surface variant, so row
        // 0 is plain and row 1 is shaded.
        scope.itemsIndexed(file.rows) { rowIdx, parts ->
            val bg = if (rowIdx % 2 == 0) MaterialTheme.colorScheme.surface
            else MaterialTheme.colorScheme.surfaceVariant.copy(
                alpha = 0.45f
            )
            Row(
                modifier = Modifier.fillMaxWidth().background(bg).padding(
                    vertical = 6.dp
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // A zero or negative padLeft adds no spacer.
                if (padLeft > 0.dp) Spacer(Modifier.width(padLeft))
                for (c in visible.value) {
                    val txt = file.cell(parts, c)
                    // Values that look broken are flagged in the danger color only from column
                    // index 2 on, so columns 0 and 1 always use the normal text color.
                    val color =
                        if (c >= 2 && DataFileStats.looksBroken(
                                txt
                            )
                        ) Danger
                        else MaterialTheme.colorScheme.onSurface
                    // Numeric columns are right-aligned, and long text is cut to one line with an
                    // ellipsis inside the fixed width.
                    Text(
                        text = txt,
                        modifier = Modifier.width(widths[c]).padding(
                            horizontal = 6.dp
                        ),
                        style = cellStyle,
                        color = color,
                        textAlign = if (numeric[c]) TextAlign.End
                        else TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
