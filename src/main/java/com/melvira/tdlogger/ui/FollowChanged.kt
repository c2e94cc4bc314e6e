/*
 * Handles the follow switch. Turning it on hands the line list and all scroll, anchoring and pin
 * state to jumpToTail. Turning it off only clears followWanted.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FollowChanged(
    private val lines: SnapshotStateList<SerialLine>,
    private val followWanted: MutableState<Boolean>,
    private val followPaused: MutableState<Boolean>,
    private val anchoredAtHead: MutableState<Boolean>,
    private val tailLine: MutableState<SerialLine?>,
    private val scrollTick: MutableIntState,
    private val scrollTo: MutableIntState,
    private val pinTail: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(follow: Boolean){
        // The off path leaves followPaused, anchoredAtHead, tailLine, pinTail and both scroll
        // counters exactly as they were.
        if (follow) lines.jumpToTail(followWanted, followPaused, anchoredAtHead, tailLine, scrollTick, scrollTo, pinTail)
        else followWanted.value = false
    }
}
