/*
 * Opens the custom model entry: prefills its text from the current model, or blank for a known
 * model, then sets the open flag.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.firmware.FirmwareModels

internal class OpenCustomModel(
    private val model: MutableState<String>,
    private val customText: MutableState<String>,
    private val customOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        customText.value =
            if (model.value in FirmwareModels.KNOWN) {
                ""
            } else {
                // A null from normalizeModel gives an empty field, not null.
                normalizeModel(model.value) ?: ""
            }
        customOpen.value = true
    }
}
