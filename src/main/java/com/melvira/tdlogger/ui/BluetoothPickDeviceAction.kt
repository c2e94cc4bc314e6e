/*
 * Handles a tap on a device row. It stops the LE scan, clears the shared scanning flag so the scan
 * button label updates, and then passes the device to onPick.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.bt.BluetoothScanner
import com.melvira.tdlogger.core.bt.BtDevice

internal class BluetoothPickDeviceAction(
    private val scanner: BluetoothScanner,
    private val onPick: (BtDevice) -> Unit,
    private val device: BtDevice,
    private val scanningState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scanner.stopLeScan()
        scanningState.value = false
        onPick(device)
    }
}
