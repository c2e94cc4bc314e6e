/*
 * Defines a button that starts a Bluetooth read by passing its busy flag, scope, container and
 * shared message, busy, line and error states to deviceTabLoadBt, which can update those states.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.ui.theme.Teal

import kotlinx.coroutines.CoroutineScope

// BtTextButton 蓝牙区「读取/重新读取」TextButton，点击读取蓝牙信息。
private class BtTextButton(
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val ownBusy: MutableState<Boolean>,
    private val btLines: MutableState<List<String>>,
    private val btError: MutableState<String?>,
) {

    @Composable
    operator fun invoke(
    ) {
        // busy is fixed when the instance is built, so this button stays disabled until a new
        // instance is created with busy false.
        TextButton(
            onClick = {
                deviceTabLoadBt(busy, scope, container, message, messageOk, ownBusy, btLines, btError)
            },
            enabled = !busy,
        ) {
            // 已有数据时标签改为「重新读取」。
            val label = if (btLines.deviceTabBtLines().isEmpty()) "读取" else "重新读取"
            Text(
                label,
                color = Teal,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Reading value inside the composable lets the label update whenever btLines changes.
 */
private fun MutableState<List<String>>.deviceTabBtLines(): List<String> = value
