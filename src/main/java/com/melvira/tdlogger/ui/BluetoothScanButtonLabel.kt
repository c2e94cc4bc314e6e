/*
 * Builds the scan button label from the shared scanning flag. Reading the state inside the
 * composable makes the label change when scanning starts or stops.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun BluetoothScanButtonLabel(scanningState: MutableState<Boolean>): @Composable (RowScope) -> Unit = { scope ->
        Text(if (scanningState.value) "停止扫描" else "重新扫描")
}
