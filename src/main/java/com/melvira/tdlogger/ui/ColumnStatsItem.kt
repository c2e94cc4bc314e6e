/*
 * Renders one column's statistics as a card for a lazy list, picking the entry by index from the
 * list given at construction. The card shows four label pairs: sample and blank counts, min and
 * max, mean and median, and std with the non-numeric count; the unit is passed only when it is
 * non-blank.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.core.datafile.ColumnStats

internal class ColumnStatsItem(private val items: List<ColumnStats>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // A blank or whitespace-only unit becomes null, so the card gets no unit rather than an
        // empty one.
        SectionCard(
            c.name,
            Modifier.padding(bottom = 8.dp),
            c.unit.ifBlank { null },
        ) {
            StatPair("样本", "${c.samples}", "缺失", "${c.blank}")
            StatPair("最小", statText(c.min), "最大", statText(c.max))
            StatPair("均值", statText(c.mean), "中位数", statText(c.median))
            // std is nullable, so a missing value shows a dash instead of going through statText.
            StatPair("标准差", c.std?.let { statText(it) } ?: "—", "非数值", "${c.invalid}")
        }
    }
}
