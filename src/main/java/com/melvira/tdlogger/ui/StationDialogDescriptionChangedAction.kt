/*
 * Stores each new text into description exactly as typed; trimming happens only in
 * StationDialogConfirmAction.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StationDialogDescriptionChangedAction(private val description: MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { description.value = value } }
