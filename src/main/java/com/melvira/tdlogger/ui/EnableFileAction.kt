/*
 * Wraps enableFile for one file as a () -> Unit, holding the same scope, container, message, busy
 * and list states plus that file, and forwarding all of them unchanged on each invocation.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import kotlinx.coroutines.CoroutineScope

internal class EnableFileAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val ownBusy: MutableState<Boolean>,
    private val files: MutableState<List<CollectorClient.FileInfo>>,
    private val file: CollectorClient.FileInfo,
) : () -> Unit {
    override fun invoke() { enableFile(scope, container, message, messageOk, ownBusy, files, file) }
}
