/*
 * Packages the first public-pane read as a callable object: the constructor captures the
 * container, the tab memory and the Compose state holders, and invoke passes all of them to
 * readNow.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.protocol.PublicField

/**
 * busy is a plain Boolean copied at construction, so later changes to the caller's flag are not
 * seen by this instance.
 */
internal class PublicPaneInitialReadBlock(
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
        // Hands every captured holder to readNow unchanged, with the retryWhenIdle flag set to true.
        readNow(
            busy,
            container,
            memory,
            pendingRead,
            ownBusy,
            realFields,
            message,
            messageOk,
            true
        )
    }
}
