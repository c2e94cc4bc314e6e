/*
 * Replaces the name state with each new value; StationDialogConfirmAction trims it later.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StationDialogNameChangedAction(private val name: MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { name.value = value } }
