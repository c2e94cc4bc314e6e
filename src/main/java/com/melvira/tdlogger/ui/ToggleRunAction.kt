/*
 * Implements a callable that picks one of two callbacks from the file's running flag.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.CollectorClient

internal class ToggleRunAction(
    private val file: CollectorClient.FileInfo,
    private val onDisable: () -> Unit,
    private val onEnable: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Running is read at each invoke on the captured FileInfo.
        if (file.running) onDisable() else onEnable()
    }
}
