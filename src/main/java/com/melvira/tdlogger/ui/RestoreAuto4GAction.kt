/*
 * Wraps a single button handler as a callable object. Invoking it forwards the captured state,
 * scope, container and a fixed label to runDeviceTabAction, with a block calling
 * setMobilePower(0).
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.AppContainer

import kotlinx.coroutines.CoroutineScope

internal class RestoreAuto4GAction(
    private val container: AppContainer,
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val ownBusy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        runDeviceTabAction(
            busy,
            scope,
            container,
            message,
            messageOk,
            ownBusy,
            "4G 恢复自动",
            {
                // This action mirrors ForceOpen4GAction, passing 0 where that action passes 1.
                container.client.setMobilePower(0)
            },
        )
    }
}
