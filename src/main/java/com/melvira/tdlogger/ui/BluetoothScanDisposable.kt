/*
 * Cleanup result for a disposable effect: it stops the LE scan when the effect is disposed.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.DisposableEffectResult
import com.melvira.tdlogger.core.bt.BluetoothScanner

internal class BluetoothScanDisposable(private val scanner: BluetoothScanner) : DisposableEffectResult {
    override fun dispose() {
        scanner.stopLeScan()
    }
}
