/*
 * Dismisses the custom baud dialog by clearing its open flag, without applying the typed rate.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/** Closes the custom baud dialog. */
internal class CloseCustomBaud(private val customBaudOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        customBaudOpen.value = false
    }
}
