/*
 * Wraps the screen-clearing call as a no-argument function object. It holds the received lines,
 * receive buffer, assembler, console, clock array and UI state, so the call can be passed wherever
 * a plain click callback is expected.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melvira.tdlogger.core.serial.RxAssembler
import com.melvira.tdlogger.core.serial.SerialConsole
import java.io.ByteArrayOutputStream

internal class ClearScreenAction(
    private val lines: SnapshotStateList<SerialLine>,
    private val assembler: RxAssembler,
    private val rxAll: ByteArrayOutputStream,
    private val console: SerialConsole,
    private val lastRxClock: LongArray,
    private val markRx: MutableState<Long>,
    private val markTx: MutableState<Long>,
    private val tailLine: MutableState<SerialLine?>,
    private val anchoredAtHead: MutableState<Boolean>,
    private val notice: MutableState<String>,
) : () -> Unit {
    /**
     * Each call forwards all ten held references, in constructor order, to clearScreen. The object
     * keeps no state of its own between calls.
     */
    override fun invoke(){
        clearScreen(lines, assembler, rxAll, console, lastRxClock, markRx, markTx, tailLine, anchoredAtHead, notice)
    }
}
