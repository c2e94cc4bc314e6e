package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ModelButtonLabel(
    private val model: String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(outlinedButton: RowScope) {
        // The model name goes into the label, so each model shows its own template.
        Text(
            text = "新建（${model} 模板）",
            style = MaterialTheme.typography.labelLarge
        )
    }

}
