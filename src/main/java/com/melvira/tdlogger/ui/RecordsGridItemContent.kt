/*
 * Draws one row of a record grid as a lazy-list item. Each string in the row becomes a single-line
 * monospace cell whose width comes from colWidths, row backgrounds alternate, and a faint divider
 * follows each row. The rows and widths are captured once, and the class is then invoked for each
 * item index.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RecordsGridItemContent(
    private val items: List<List<String>>,
    private val colWidths: List<Dp>
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws.
        val r = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (index % 2 == 0) MaterialTheme.colorScheme.surface
                    else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                )
                .padding(vertical = 7.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A row with more cells than widths still draws every cell. colWidths must not be
            // empty, because last() throws on an empty list once the fallback is needed.
            r.forEachIndexed { c, v ->
                Text(
                    text = v,
                    modifier = Modifier
                        // A column with no width of its own uses the last column's width
                        .width(colWidths.getOrElse(c) { colWidths.last() })
                        .padding(horizontal = 6.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp
                    )
                )
            }
        }
        // The divider is drawn after the Row, so it sits below each row within the same item.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
    }
}
