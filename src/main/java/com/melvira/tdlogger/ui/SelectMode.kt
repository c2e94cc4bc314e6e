/*
 * No-argument handler that sets the shared mode state to its bound DownloadMode.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class SelectMode(private val item: DownloadMode, private val mode: MutableState<DownloadMode>) : () -> Unit {
    override fun invoke() {
        mode.value = item
    }
}
