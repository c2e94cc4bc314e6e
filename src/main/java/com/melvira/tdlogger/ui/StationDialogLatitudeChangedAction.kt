/*
 * Stores the raw latitude text as given, with no parsing or validation at this point.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StationDialogLatitudeChangedAction(private val latitude: MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { latitude.value = value } }
