/*
 * Builds a composable label showing the current model, or the "Custom…" caption when the model is
 * one of the known models.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.firmware.FirmwareModels

/**
 * The lambda reads model.value when it runs, so the label recomposes when the model changes.
 */
internal fun ModelDisplayLabel(model: MutableState<String>): @Composable () -> Unit = {
        Text(
            if (model.value in FirmwareModels.KNOWN) "自定义…" else model.value,
            style = MaterialTheme.typography.labelMedium,
        )
}
