/*
 * No-argument handler that makes its bound ConflictPolicy the current conflict choice.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class SelectConflict(private val item: ConflictPolicy, private val conflict: MutableState<ConflictPolicy>) : () -> Unit {
    override fun invoke() {
        conflict.value = item
    }
}
