/*
 * Wraps the maintenance controls in a titled SectionCard so they form one item of a lazy list.
 * Every parameter is passed unchanged to DeviceTabMaintenanceCard, and the card's content lambda
 * provides the ColumnScope receiver that it needs.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.AppContainer

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.MaintenanceSectionItem(
    busy: Boolean,
    onFirmware: () -> Unit,
    container: AppContainer,
    scope: CoroutineScope,
    messageState: MutableState<String>,
    messageOkState: MutableState<Boolean>,
    ownBusyState: MutableState<Boolean>,
    confirmState: MutableState<ConfirmAction?>,
) {
  SectionCard(title = "维护", subtitle = "上传数据与固件升级") {
    DeviceTabMaintenanceCard(busy, onFirmware, container, scope, messageState, messageOkState, ownBusyState, confirmState)
  }
}
