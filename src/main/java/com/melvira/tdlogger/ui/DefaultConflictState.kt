/*
 * Each call hands back a new Compose state preset to the OVERWRITE conflict policy.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DefaultConflictState : () -> MutableState<ConflictPolicy> by {
    mutableStateOf(ConflictPolicy.OVERWRITE)
}
