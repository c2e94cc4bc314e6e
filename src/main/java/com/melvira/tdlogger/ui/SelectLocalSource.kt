package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/**
 * Switches to a local file; does not touch the server catalog.
 */
private class SelectLocalSource(private val source: MutableState<FirmwareSource?>) : () -> Unit {
    override fun invoke() {
        source.value = FirmwareSource.LOCAL
    }
}
