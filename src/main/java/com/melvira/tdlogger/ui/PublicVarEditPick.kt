/*
 * Tap handler for one public variable: invoking it launches a coroutine in the given scope that
 * runs PublicVarEditStart for the captured item, so the call returns at once while the suspend
 * work continues.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.protocol.PublicField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PublicVarEditPick(
    private val coroutineScope: CoroutineScope,
    private val item: CollectorClient.PublicVar,
    private val container: AppContainer,
    private val realFields: MutableState<List<PublicField.Parsed>>,
    private val editing: MutableState<CollectorClient.PublicVar?>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // A new PublicVarEditStart is built on every invocation from the values captured here.
            PublicVarEditStart(
                item,
                container,
                realFields,
                editing
            ).invoke()
        }
    }
}
