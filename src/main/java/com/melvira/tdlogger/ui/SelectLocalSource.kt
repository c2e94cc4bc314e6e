/*
 * Callback that sets the firmware source to LOCAL and changes nothing else.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class SelectLocalSource(private val source: MutableState<FirmwareSource?>) : () -> Unit {
    override fun invoke() {
        source.value = FirmwareSource.LOCAL
    }
}
