/*
 * Builds the content lambda for each document tab in a lazy tab list. The lambda looks up
 * `items[i]`, highlights that tab when `i` equals `activeIndex` and shows a red marker for unsaved
 * changes. Taps on the tab body go to `onSelect(i)` and taps on the close icon go to `onClose(i)`,
 * so the caller owns all selection and removal state.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Teal

/**
 * The lambda captures `items` and `activeIndex` when `DocTabItem` is called, so new values take
 * effect only in a freshly built lambda; every `i` passed in must be a valid index into `items`,
 * or `items[i]` throws.
 */
internal fun DocTabItem(
    items: List<ProgramDoc>,
    activeIndex: Int,
    onSelect: (Int) -> Unit,
    onClose: (Int) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        val doc = items[i]
        val isActive = i == activeIndex
        Surface(
            modifier = Modifier.clickable { onSelect(i) },
            shape = RoundedCornerShape(8.dp),
            color = if (isActive) Teal.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        ) {
            Row(
                modifier = Modifier.padding(start = 10.dp, end = 2.dp, top = 3.dp, bottom = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank title, whether empty or only whitespace, shows the placeholder text
                // instead; the label is capped at 132dp and kept to one line with an ellipsis, so
                // a long title cannot widen the tab beyond that.
                Text(
                    text = doc.title.ifBlank { "未命名" },
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isActive) Teal else MutedInk,
                    fontWeight = if (isActive) FontWeight.Medium else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 132.dp),
                )
                // A dirty document gets a red dot after its title; clean documents show nothing in
                // that slot.
                if (doc.dirty) {
                    Text(
                        text = " ●",
                        color = Danger,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The close button's own click is reported as `onClose(i)`; as the inner clickable
                // it handles the tap, so tapping it does not also select the tab.
                IconButton(onClick = { onClose(i) }, modifier = Modifier.size(24.dp)) {
                    // The description reuses the same blank-title fallback, so accessibility
                    // services name the tab exactly as it is displayed.
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "关闭 ${doc.title.ifBlank { "未命名" }}",
                        modifier = Modifier.size(14.dp),
                        tint = MutedInk,
                    )
                }
            }
        }
}
