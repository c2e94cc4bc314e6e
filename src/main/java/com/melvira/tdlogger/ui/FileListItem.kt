/*
 * Renders one row of a lazy file list, with the file chosen by index from the list given at
 * construction. Tapping the row passes the file to onOpen through FileOpenClick, and the icon
 * button passes it to onShare through FileShareClick. The row shows the name, the size and the
 * modified time, and each item ends with its own divider.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Teal
import java.io.File

internal class FileListItem(
    private val items: List<File>,
    private val onOpen: (File) -> Unit,
    private val onShare: (File) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val f = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = FileOpenClick(onOpen, f))
                .padding(vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column all width left over by the button and the label, so
            // long names wrap or ellipsize instead of pushing them off the row.
            Column(Modifier.weight(1f)) {
                // Strips a lowercase suffix first, then an uppercase one: "run1.csv" and
                // "run1.CSV" both show as "run1", but "run1.Csv" is left as is.
                Text(
                    f.name.removeSuffix(".csv").removeSuffix(".CSV"),
                    style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // java.io.File returns 0 for both length and lastModified when the file is missing
                // or unreadable, so such a row still renders with zero values.
                Text(
                    "${formatSize(f.length())} · ${fileTime(f.lastModified())}",
                    style = MaterialTheme.typography.labelSmall, color = MutedInk,
                )
            }
            IconButton(onClick = FileShareClick(onShare, f), modifier = Modifier.size(34.dp)) { FileShareIcon(f)() }
            Text("打开 ›", color = Teal, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 2.dp))
        }
        // The divider is emitted after the Row inside every item, so the last item also gets one.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f))
    }
}
