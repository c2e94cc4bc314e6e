/*
 * Handles the scan button as a toggle. If the shared flag says a scan is running, it stops the
 * scanner and clears the flag. Otherwise it calls startScan with the error state, device list and
 * scanning flag.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melvira.tdlogger.core.bt.BluetoothScanner
import com.melvira.tdlogger.core.bt.BtDevice

internal class BluetoothToggleScanAction(
    private val scanner: BluetoothScanner,
    private val scanningState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val devices: SnapshotStateList<BtDevice>,
) : () -> Unit {
    override fun invoke() {
        if (scanningState.value) {
            scanner.stopLeScan()
            scanningState.value = false
        } else {
            startScan(scanner, errorState, devices, scanningState)
        }
    }
}
