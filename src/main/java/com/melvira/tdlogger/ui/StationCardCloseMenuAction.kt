/*
 * Invoking it only sets the shared menu flag to false and does nothing else.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StationCardCloseMenuAction(private val menu: MutableState<Boolean>) : () -> Unit { override fun invoke() { menu.value = false } }
