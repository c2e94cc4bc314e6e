/*
 * Sets the shared menu flag to true; StationCardCloseMenuAction sets it back to false.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StationCardOpenMenuAction(private val menu: MutableState<Boolean>) : () -> Unit { override fun invoke() { menu.value = true } }
