/*
 * Wraps a call to disableFiles as a no-argument function, capturing the scope, container, message
 * states, busy flag and file list so it can be passed wherever a () -> Unit is expected.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import kotlinx.coroutines.CoroutineScope

internal class DisableFilesAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val ownBusy: MutableState<Boolean>,
    private val files: MutableState<List<CollectorClient.FileInfo>>,
) : () -> Unit {
    override fun invoke() { disableFiles(scope, container, message, messageOk, ownBusy, files) }
}
