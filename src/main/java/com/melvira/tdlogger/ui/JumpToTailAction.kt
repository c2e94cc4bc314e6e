/*
 * Wraps the jump button's click as a function object that holds the screen's list and follow state
 * and hands every holder to the jumpToTail extension on the line list.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Click action of the jump button: runs jumpToTail with the screen's state. */
internal class JumpToTailAction(
    private val lines: SnapshotStateList<SerialLine>,
    private val followWanted: MutableState<Boolean>,
    private val followPaused: MutableState<Boolean>,
    private val anchoredAtHead: MutableState<Boolean>,
    private val tailLine: MutableState<SerialLine?>,
    private val scrollTick: MutableIntState,
    private val scrollTo: MutableIntState,
    private val pinTail: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Passes the state holders themselves, not their current values, so jumpToTail works on the
     * live screen state at each click.
     */
    override fun invoke() {
        lines.jumpToTail(followWanted, followPaused, anchoredAtHead, tailLine, scrollTick, scrollTo, pinTail)
    }
}
