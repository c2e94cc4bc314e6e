/*
 * Packages a refresh of the public pane as a callable object that holds the same inputs as
 * PublicPaneInitialReadBlock; invoke is a suspend call that forwards them to readNow, so it has to
 * run inside a coroutine.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.protocol.PublicField

internal class PublicPaneRefreshReadBlock(
    private val busy: Boolean,
    private val container: AppContainer,
    private val memory: DataTabMemory,
    private val pendingRead: MutableState<Boolean>,
    private val ownBusy: MutableState<Boolean>,
    private val realFields: MutableState<List<PublicField.Parsed>>,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Calls readNow with the retryWhenIdle flag true, matching the initial read.
        readNow(busy, container, memory, pendingRead, ownBusy, realFields, message, messageOk, true)
    }
}
