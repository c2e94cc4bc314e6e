/*
 * Builds the trailing slot of the status card: a text button whose click and label both act on
 * statusExpandedState.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun StatusButton(
    statusExpandedState: MutableState<Boolean>,
    statusMapState: MutableState<Map<String, String>>,
): @Composable () -> Unit = {
        // The toggle is only needed when the collapsed view hides entries
        if (statusMapState.value.size > 6) {
            // Keying remember on the state holder keeps one StatusToggleAction across
            // recompositions. A new action is created only when a different MutableState is
            // passed.
            TextButton(
                onClick = remember(statusExpandedState) { StatusToggleAction(statusExpandedState) },
                content = StatusToggleLabel(statusExpandedState),
            )
        }
}
