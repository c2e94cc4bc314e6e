/*
 * Lays out a horizontal row of 4G controls. A toggle button appears only once mobileMap holds
 * entries. A load button, disabled while busy, runs MobileLoadAction. That action receives the
 * shared message and busy states plus mobileMap and mobileExpanded, so it can fill both.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import com.melvira.tdlogger.AppContainer

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MobileRow(
    mobileExpanded: MutableState<Boolean>,
    busy: Boolean,
    mobileMap: MutableState<Map<String, String>>,
    scope: CoroutineScope,
    container: AppContainer,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // 仅在已有 4G 配置项时显示展开按钮
        if (mobileMap.value.isNotEmpty())
            // remember keyed on mobileExpanded reuses one MobileToggleAction across recompositions
            // until a different state object is passed in.
            TextButton(onClick = remember(mobileExpanded) { MobileToggleAction(mobileExpanded) }, content = MobileToggleLabel(mobileExpanded))
        // This action is not remembered. It is rebuilt on each recomposition, so it captures the
        // current busy value.
        TextButton(
            onClick = MobileLoadAction(busy, scope, container, message, messageOk, ownBusy, mobileMap, mobileExpanded),
            enabled = !busy,
            content = MobileButtonLabel(mobileMap),
        )
    }
}
