/*
 * Renders a single note line for a lazy list, showing the record count taken from file.rows.size.
 * The note then gives fixed wording on how blank and non-numeric cells are counted; nothing here
 * computes or checks that.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.core.datafile.CsvDataFile
import com.melvira.tdlogger.ui.theme.MutedInk

internal class FileStatsSummary(private val file: CsvDataFile) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "共 ${file.rows.size} 条记录。缺失（空白）与非数值分别计数，均不参与均值计算，不以 0 代填。",
            style = MaterialTheme.typography.labelSmall, color = MutedInk, modifier = Modifier.padding(vertical = 6.dp),
        )
    }
}
