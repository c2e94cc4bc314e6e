/*
 * Wraps a single button handler as a callable object. Invoking it hands the captured state, scope,
 * container and a fixed label to runDeviceTabAction, along with a block that calls
 * setMobilePower(1).
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.AppContainer

import kotlinx.coroutines.CoroutineScope

internal class ForceOpen4GAction(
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
            "4G 强制打开",
            {
                // This action differs from RestoreAuto4GAction only in this argument (1 rather
                // than 0) and its label.
                container.client.setMobilePower(1)
            },
        )
    }
}
