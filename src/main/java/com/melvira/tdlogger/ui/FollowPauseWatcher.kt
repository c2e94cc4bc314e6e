package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Watches pointer moves in the initial pass, before the children see them, and updates the
 * follow state while a finger or button is down.
 */
internal suspend fun PointerInputScope.watchFollowPause(
    listState: LazyListState,
    followPaused: MutableState<Boolean>,
    anchoredAtHead: MutableState<Boolean>,
) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass reads each move before the list consumes it; the loop ends only
            // when this coroutine is cancelled.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Move) {
                // Hover moves with no pressed pointer are ignored.
                val dragging = event.changes.any { it.pressed }
                if (dragging) {
                    // A drag pauses following unless the list is already at its end.
                    followPaused.value = listState.canScrollForward
                    // Dragged to the end: drop the head anchor.
                    if (!followPaused.value) {
                        anchoredAtHead.value = false
                    }
                }
            }
        }
    }
}
