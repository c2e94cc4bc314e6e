/*
 * Builds the body of the maintenance card: a row with an upload button and a firmware button, then
 * a short note that firmware upgrades use USB only. Both buttons are disabled while busy is true.
 * Upload delegates to DeviceUploadAction, which is given the shared message, ok and busy states.
 * The firmware button only posts a confirmation through confirmState, and onFirmware runs only
 * after the user accepts it.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.ui.theme.MutedInk

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.DeviceTabMaintenanceCard(
    busy: Boolean,
    onFirmware: () -> Unit,
    container: AppContainer,
    scope: CoroutineScope,
    messageState: MutableState<String>,
    messageOkState: MutableState<Boolean>,
    ownBusyState: MutableState<Boolean>,
    confirmState: MutableState<ConfirmAction?>,
) {
  Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
    CompactButton("立即上传数据", !busy, DeviceUploadAction(container, busy, scope, messageState, messageOkState, ownBusyState))
    // This uses the same rule as the upload button, so both buttons lock together while any
    // operation is busy.
    val firmwareEnabled = !busy
    // Rebuilt only when the firmware callback changes
    val onFirmwareClick: () -> Unit = remember(onFirmware) { EnterFirmwareMode(confirmState, onFirmware) }
    CompactButton("固件升级", firmwareEnabled, onFirmwareClick)
  }
  Spacer(Modifier.height(6.dp))
  Text("固件升级只走 USB（OTG 线）。", color = MutedInk, style = MaterialTheme.typography.labelSmall)
}

// Asks for confirmation before switching to the firmware upgrade page
private class EnterFirmwareMode(
    private val confirmState: MutableState<ConfirmAction?>,
    private val onFirmware: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    // The trailing lambda is the confirmed action. It only forwards to onFirmware, so the switch
    // to the upgrade page waits for the user's consent.
    confirmState.value = ConfirmAction(
        "固件升级",
        "升级需独占 USB 串口，将先断开当前连接，再进入升级页面选择固件。升级过程中请不要拔线。",
        "进入",
        0,
    ) {
      onFirmware()
    }
  }
}
